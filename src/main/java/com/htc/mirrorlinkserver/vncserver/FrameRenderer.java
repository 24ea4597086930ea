package com.htc.mirrorlinkserver.vncserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Copies what the phone's screen shows into a framebuffer of the configured size: the root views
 * of the visible windows are drawn on the main thread, scaled from the real display size, into a
 * bitmap whose pixels are written in the requested format (RGB_565 or RGBA_8888 as 0xAARRGGBB
 * words). Each frame is compared with the one before to tell whether the screen changed.
 */
public class FrameRenderer {

    private static final String TAG = "[MirrorLinkServer]FrameRenderer";

    /** How long a frame waits for the main thread to draw it. */
    private static final long FRAME_TIMEOUT_MS = 500;

    private Display display;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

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
    public synchronized void reset() {
        previousPixels = null;
    }

    /**
     * FrameBufferUpdater passes FrameBufferUpdateThread's bigEndian flag as the last argument, so
     * it gives the byte order of the written pixels. The format is fixed per frame by renderFrame.
     */
    public synchronized void configure(int width, int height, int format, boolean bigEndian) {
        Log.d(TAG, "configure " + width + "x" + height + " format " + format + " bigEndian " + bigEndian);
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels = new int[width * height];
        previousPixels = null;
        byteOrder = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    /**
     * Draws the current screen into the buffer from its start and returns true when it differs
     * from the previous frame. Views belong to the main thread, so they are drawn there while the
     * calling thread waits; when the main thread is busy for longer (it may be ending this
     * session), the frame is skipped and counts as unchanged.
     */
    public boolean renderFrame(ByteBuffer buffer, int format) {
        FutureTask<Void> drawing = new FutureTask<Void>(this::drawWindows, null);
        mainHandler.post(drawing);
        try {
            drawing.get(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException e) {
            mainHandler.removeCallbacks(drawing);
            drawing.cancel(false);
            Log.d(TAG, "Main thread busy, frame skipped");
            return false;
        } catch (ExecutionException e) {
            throw new IllegalStateException("Windows could not be drawn", e.getCause());
        }

        synchronized (this) {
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

    /**
     * Draws the visible windows on the main thread, lowest first: by window type, then in the
     * order they were added, as the window manager stacks them.
     */
    private synchronized void drawWindows() {
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        canvas.scale((float) frame.getWidth() / screenSize.x, (float) frame.getHeight() / screenSize.y);

        List<View> roots = new ArrayList<View>();
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            String[] names = (String[]) globalClass.getMethod("getViewRootNames").invoke(global);
            for (String name : names) {
                View root = (View) globalClass.getMethod("getRootView", String.class).invoke(global, name);
                if (root != null && root.getVisibility() == View.VISIBLE) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Windows could not be read");
            e.printStackTrace();
        }
        Collections.sort(roots, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return Integer.compare(windowType(a), windowType(b));
            }
        });
        for (View root : roots) {
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
        }

        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
    }

    private static int windowType(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        return (params instanceof WindowManager.LayoutParams) ? ((WindowManager.LayoutParams) params).type : 0;
    }
}
