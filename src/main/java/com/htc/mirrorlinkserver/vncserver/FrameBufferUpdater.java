package com.htc.mirrorlinkserver.vncserver;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * FrameBufferUpdater passes frames to a {@link FrameRenderer} and
 * reconfigures the renderer whenever width, height or format change.
 *
 */

public class FrameBufferUpdater {

    private FrameRenderer drw = null;

    /**
     * Creates the frame renderer.
     * @param context Provides access to application-specific resources and classes
     */
    public FrameBufferUpdater(Context context) {
        drw = new FrameRenderer(context);
    }

    private int lastWidth;
    private int lastHeight;
    /**
     * Starting at -1 makes the first frame count as a change for real formats, so the renderer
     * gets configured.
     */
    private int lastFormat = -1;

    /**
     * Returns true and records the new values when any of the three differ from the last call.
     */
    private boolean initializeParameters(int width, int height, int format) {

        if (width == lastWidth && height == lastHeight && format == lastFormat) {
            return false;
        }
        else {
            lastWidth = width;
            lastHeight = height;
            lastFormat = format;
            return true;
        }
    }

    /**
     * Resets the frame renderer.
     */
    public void reset() {
        drw.reset();
    }

    /**
     * Renders a frame, reconfiguring the renderer first if width, height or
     * format differ from the previous call.
     * @param width
     * @param height
     * @param format
     * @param frame
     * @param isEglImageRendering
     */
    public boolean decodeFrame(int width, int height, int format, ByteBuffer frame, boolean isEglImageRendering) {

        boolean isMutExisted = false;

        if (initializeParameters(width, height, format))
        {
            // Clears state from the old size or format before configuring.
            drw.reset();

            // Parameters changed: configure the renderer again
            drw.configure(width, height, format, isEglImageRendering);
            // isEglImageRendering is used only here, so changing it alone does not reconfigure the
            // renderer.
            isMutExisted = drw.renderFrame(frame, format);
        }
        else {
            isMutExisted = drw.renderFrame(frame, format);
        }
        return isMutExisted;
    }
}
