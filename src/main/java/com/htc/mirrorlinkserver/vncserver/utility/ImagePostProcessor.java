package com.htc.mirrorlinkserver.vncserver.utility;

import java.nio.Buffer;

public class ImagePostProcessor {
    static {
        // Runs on first use of the class. If the library can't load, UnsatisfiedLinkError is
        // thrown and none of these methods can be used.
        System.loadLibrary("imagePostProcessor");
    }
    
    /*
     * This method will convert a Little-Endian buffer to a BigEndian buffer
     */
    public native static void convertToBigEndian(Buffer g_l_byteBuffer_p);
    
    public native static int detectDifferences(Buffer current, Buffer previousFrame, int x, int y, int w, int h, int bitsPerPixel, int widthStride, int incremental);
    
    /*
     * Reads pixels back from the GL framebuffer using a pixel buffer object.
     */
     public native static void glReadPixelsPBO(int x, int y, int width, int height, int format, int type, int outputbuffer);
}
