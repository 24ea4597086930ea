package com.htc.mirrorlinkserver.vncserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Copies what the phone's screen shows into a framebuffer of the configured size: the root views
 * of the visible windows are drawn, scaled from the real display size, into a bitmap whose pixels
 * are written in the requested format (RGB_565 or RGBA_8888 as 0xAARRGGBB words). Each frame is
 * compared with the one before to tell whether the screen changed.
 */
public class FrameRenderer {

    private static final String TAG = "[MirrorLinkServer]FrameRenderer";

    private Display display;

    private Bitmap frame;
    private int[] pixels;
    private int[] previousPixels;
    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    public FrameRenderer(Context context) {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Forgets the last frame, so the next one counts as a change.
     */
    public void reset() {
        previousPixels = null;
    }

    /**
     * FrameBufferUpdater passes FrameBufferUpdateThread's bigEndian flag as the last argument, so
     * it gives the byte order of the written pixels. The format is fixed per frame by renderFrame.
     */
    public void configure(int width, int height, int format, boolean bigEndian) {
        Log.d(TAG, "configure " + width + "x" + height + " format " + format + " bigEndian " + bigEndian);
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels = new int[width * height];
        previousPixels = null;
        byteOrder = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Draws the current screen into the buffer from its start and returns true when it differs
     * from the previous frame. Views are drawn on the calling thread.
     */
    public boolean renderFrame(ByteBuffer buffer, int format) {
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        canvas.scale((float) frame.getWidth() / screenSize.x, (float) frame.getHeight() / screenSize.y);

        // Windows are listed in the order they were added, so later ones are drawn over earlier ones.
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            String[] names = (String[]) globalClass.getMethod("getViewRootNames").invoke(global);
            for (String name : names) {
                View root = (View) globalClass.getMethod("getRootView", String.class).invoke(global, name);
                if (root == null || root.getVisibility() != View.VISIBLE) {
                    continue;
                }
                int[] location = new int[2];
                root.getLocationOnScreen(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                root.draw(canvas);
                canvas.restore();
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Windows could not be read");
            e.printStackTrace();
        }

        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        ByteBuffer out = buffer.duplicate().order(byteOrder);
        out.clear();
        if (format == PixelFormat.RGB_565) {
            for (int argb : pixels) {
                out.putShort((short) (((argb >> 8) & 0xF800) | ((argb >> 5) & 0x07E0) | ((argb >> 3) & 0x001F)));
            }
        } else {
            out.asIntBuffer().put(pixels);
        }

        boolean changed = !Arrays.equals(pixels, previousPixels);
        int[] swap = previousPixels == null ? new int[pixels.length] : previousPixels;
        previousPixels = pixels;
        pixels = swap;
        return changed;
    }
}
