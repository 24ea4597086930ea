package com.htc.mirrorlinkserver.vncserver;

import android.content.Context;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The VNC session as its FrameBufferUpdateThread sees it: where updates go, what is captured and
 * where resolution, orientation and errors are reported. VncSessionHandler implements it.
 */
public interface ClientSession {

    /** The framebuffer resolution changed and a full update follows. */
    void onResolutionChanged();

    /** Writes a built FramebufferUpdate message to the client. */
    void writeTo(ByteArrayOutputStream frameBufferStream) throws IOException;

    /** The framebuffer rotated; 2 is landscape and 3 portrait. */
    void onOrientationChanged(byte orientation);

    /** The context whose screen is captured. */
    Context getContext();

    /** The updater failed and stopped. */
    void onDisconnected();

    Display getDisplay();
}
