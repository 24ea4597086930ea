/*
 * Views a pixel buffer as a grid of square blocks, scale pixels on a side, over a screen region. A
 * caller can test one sample per block and map a block back to its clipped pixel rectangle. obtain
 * rebinds one shared instance to each new buffer, so every earlier reference sees the new data. A
 * block counts as set when the first byte of its top-left pixel equals 1.
 */
package com.htc.mirrorlinkserver.vncserver;

import com.htc.mirrorlinkserver.vncserver.utility.Rect;

import java.nio.ByteBuffer;

public class BlockGrid
{
    private BlockGrid()
    {
    }

    private static BlockGrid instance;
    private int    scale;
    private byte[] pixels;
    private int    offset;
    private Rect   region = new Rect();
    private int    blockWidth;
    private int    blockHeight;
    private int    xStep;
    private int    yStep;
    private int    stride;

    /**
     * The buffer must be array-backed because array() is read directly, and rows are taken as
     * packed at theRect.width pixels. Block counts are recomputed only when width, height or scale
     * change; width 100 with scale 16 gives blockWidth ceil(6.25) = 7.
     */
    public static BlockGrid obtain(ByteBuffer dataBytes, int bytesPerPixel, int theScale, Rect theRect)
    {
        if (null == instance)
        {
            instance = new BlockGrid();
        }

        instance.pixels = dataBytes.array();
        instance.offset = dataBytes.arrayOffset();
        int previousScale = instance.scale;
        instance.scale = theScale;

        instance.region.widthOffset = theRect.widthOffset;
        instance.region.heightOffset = theRect.heightOffset;

        if ((instance.region.width != theRect.width) || (instance.region.height != theRect.height)
                || (previousScale != theScale))
        {
            instance.region.width = theRect.width;
            instance.region.height = theRect.height;
            instance.blockWidth = (int) Math.ceil((double) theRect.width / (double) theScale);
            instance.blockHeight = (int) Math.ceil((double) theRect.height / (double) theScale);
        }

        instance.stride = theRect.width * bytesPerPixel;
        instance.xStep = theScale * bytesPerPixel;
        // Example: width 100, 4 bytes per pixel and scale 16 give stride 400, xStep 64 and yStep
        // 6400, so block (2, 1) is sampled at offset + 6400 + 128.
        instance.yStep = theScale * instance.stride;
        return instance;
    }

    private int offsetOf(int x, int y)
    {
        return offset + y * yStep + x * xStep;
    }

    public boolean isBlockSet(int x, int y)
    {
        return (pixels[offsetOf(x, y)] == 1);
    }

    public int getBlockWidth()
    {
        return blockWidth;
    }

    public int getBlockHeight()
    {
        return blockHeight;
    }

    public boolean isValidBlock(int x, int y)
    {
        return ((x >= 0) && (y >= 0) && (x <= (blockWidth - 1)) && (y <= (blockHeight - 1)));
    }

    /**
     * The block starts at the region origin plus scale pixels per step and is trimmed to end at
     * the region edge. With width 100 and scale 16, block 6 starts at 96 and shrinks from 16 to 4
     * pixels.
     */
    public void fillBlockRect(int x, int y, Rect theRect)
    {
        theRect.widthOffset = region.widthOffset + x * scale;
        theRect.heightOffset = region.heightOffset + y * scale;
        theRect.width = scale;

        if ((theRect.widthOffset + theRect.width) > (region.widthOffset + region.width))
        {
            theRect.width -= (theRect.widthOffset + theRect.width ) - (region.widthOffset + region.width);
        }

        theRect.height = scale;

        if ((theRect.heightOffset + theRect.height) > (region.heightOffset + region.height))
        {
            theRect.height -= (theRect.heightOffset + theRect.height ) - (region.heightOffset + region.height);
        } // if
    }
}
