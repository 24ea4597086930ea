package com.htc.mirrorlinkserver.vncserver.utility;

import java.nio.Buffer;

public class ImagePostProcessor {
    
    /*
     * This method will convert a Little-Endian buffer to a BigEndian buffer
     */
    public native static void convertToBigEndian(Buffer g_l_byteBuffer_p);
    
    /**
     * Compares the x, y, w, h area of two frames of widthStride pixels per row and returns how
     * many pixels differ. The previous frame is then overwritten with a map of the changed
     * blockSize-by-blockSize blocks, as BlockGrid reads it: block (bx, by) is the byte at
     * by * blockSize * (w * bytesPerPixel) + bx * blockSize * bytesPerPixel, 1 when a pixel in it
     * changed and 0 otherwise. Both buffers must be backed by byte arrays.
     */
    public static int detectDifferences(Buffer current, Buffer previousFrame, int blockSize, int x, int y, int w, int h, int widthStride, int bytesPerPixel) {
        byte[] now = (byte[]) current.array();
        byte[] before = (byte[]) previousFrame.array();
        int nowOffset = current.arrayOffset();
        int beforeOffset = previousFrame.arrayOffset();
        int blocksPerRow = (w + blockSize - 1) / blockSize;
        boolean[] changedBlocks = new boolean[blocksPerRow * ((h + blockSize - 1) / blockSize)];
        int changedPixels = 0;

        for (int row = 0; row < h; row++) {
            int pixel = ((y + row) * widthStride + x) * bytesPerPixel;
            for (int column = 0; column < w; column++, pixel += bytesPerPixel) {
                for (int i = 0; i < bytesPerPixel; i++) {
                    if (now[nowOffset + pixel + i] != before[beforeOffset + pixel + i]) {
                        changedPixels++;
                        changedBlocks[(row / blockSize) * blocksPerRow + column / blockSize] = true;
                        break;
                    }
                }
            }
        }

        // The map is written only after the comparison, because it lands on previous-frame bytes.
        int blockRowBytes = blockSize * w * bytesPerPixel;
        for (int block = 0; block < changedBlocks.length; block++) {
            int mapIndex = (block / blocksPerRow) * blockRowBytes + (block % blocksPerRow) * blockSize * bytesPerPixel;
            before[beforeOffset + mapIndex] = (byte) (changedBlocks[block] ? 1 : 0);
        }
        return changedPixels;
    }
    
    /*
     * Reads pixels back from the GL framebuffer using a pixel buffer object.
     */
     public native static void glReadPixelsPBO(int x, int y, int width, int height, int format, int type, int outputbuffer);
}
