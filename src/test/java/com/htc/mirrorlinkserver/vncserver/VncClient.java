package com.htc.mirrorlinkserver.vncserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The head unit's MirrorLink VNC client for the tests: RFB 3.8 with security None, the MirrorLink
 * extension messages, RGB565 or ARGB888 little-endian pixels, RAW, DesktopSize and
 * ContextInformation rectangles. Pixels are kept as 0xAARRGGBB.
 */
public class VncClient implements Closeable {
    public static final int RAW = 0;
    public static final int DESKTOP_SIZE = -223;
    public static final int CONTEXT_INFORMATION = -524;
    public static final int MIRRORLINK = -523;

    private final Socket socket;
    public final DataInputStream in;
    public final DataOutputStream out;

    /** The server's ProtocolVersion, and ServerInit: the phone's screen size and pixel format. */
    public String version;
    public int serverWidth, serverHeight;
    public final byte[] serverPixelFormat = new byte[16];
    /** Payloads of the Server Display and Server Event Configuration. */
    public byte[] displayConfiguration, eventConfiguration;
    /** Extension types of the MirrorLink messages received since listen(). */
    public final List<Integer> extensions = new CopyOnWriteArrayList<>();
    /** The framebuffer as the client holds it. */
    public int width, height;
    public int[] pixels = new int[0];
    private int bytesPerPixel = 2;
    /** Rectangles of the last update: x, y, width, height, encoding. */
    public volatile List<int[]> rects = new ArrayList<>();
    /** Application ids of the ContextInformation rectangles of the last update. */
    public volatile List<Integer> contextAppIds = new ArrayList<>();
    /** FramebufferUpdates received. */
    public volatile int updates;
    /** The last Device Status word received, or -1. */
    public volatile int deviceStatus = -1;
    /** The server sent ByeBye; the server closed the connection. */
    public volatile boolean byeBye, closed;
    /** The Client Event Configuration's knob and device key sets: knob 0 shift and push, Backward. */
    public int knobKeys = 0x0B, deviceKeys = 0x1000;

    /** uri: VNC://host:port as LaunchApplication returns it. */
    public VncClient(String uri) throws IOException {
        URI address = URI.create(uri.toLowerCase());
        socket = new Socket(address.getHost(), address.getPort());
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** The server's version (3.7 or 3.8) echoed, security None, shared, ServerInit. */
    public void handshake() throws IOException {
        byte[] bytes = new byte[12];
        in.readFully(bytes);
        version = new String(bytes, StandardCharsets.US_ASCII);
        out.write(bytes);
        in.skipBytes(in.readUnsignedByte());
        out.write(1);
        if (version.equals("RFB 003.008\n") && in.readInt() != 0) {
            throw new IOException("Security failed");
        }
        out.write(1);
        serverWidth = in.readUnsignedShort();
        serverHeight = in.readUnsignedShort();
        width = serverWidth;
        height = serverHeight;
        pixels = new int[width * height];
        in.readFully(serverPixelFormat);
        in.skipBytes(in.readInt());
    }

    /**
     * The MirrorLink 1.1 setup in the order the server reads it: SetPixelFormat, (Server Display
     * Configuration), SetEncodings, Client Display Configuration, (Server Event Configuration),
     * Client Event Configuration.
     */
    public void setUp(int displayWidth, int displayHeight, boolean argb888) throws IOException {
        setPixelFormat(argb888);
        displayConfiguration = expectExtension(1);
        out.write(new byte[] {2, 0, 0, 4});
        out.writeInt(RAW);
        out.writeInt(MIRRORLINK);
        out.writeInt(CONTEXT_INFORMATION);
        out.writeInt(DESKTOP_SIZE);
        ByteBuffer display = ByteBuffer.allocate(22);
        display.put((byte) 1).put((byte) 1).putShort((short) 0x08);
        display.putShort((short) displayWidth).putShort((short) displayHeight);
        display.putShort((short) 150).putShort((short) 90).putShort((short) 700);
        display.putInt(0x00010001).putInt(0);
        extension(2, display.array());
        eventConfiguration = expectExtension(3);
        ByteBuffer events = ByteBuffer.allocate(28);
        events.put("enUSenUS".getBytes(StandardCharsets.US_ASCII));
        events.putInt(knobKeys).putInt(deviceKeys).putInt(0).putInt(0x01).putInt(0x0101);
        extension(4, events.array());
    }

    public void setPixelFormat(boolean argb888) throws IOException {
        bytesPerPixel = argb888 ? 4 : 2;
        out.write(new byte[] {0, 0, 0, 0});
        if (argb888) {
            out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        } else {
            out.write(new byte[] {16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0});
        }
    }

    /** A MirrorLink extension message: type 128, extension type, payload length, payload. */
    public void extension(int type, byte[] payload) throws IOException {
        out.write(128);
        out.write(type);
        out.writeShort(payload.length);
        out.write(payload);
    }

    /** Reads one MirrorLink message from the server and returns its payload; fails on another type. */
    public byte[] expectExtension(int type) throws IOException {
        int message = in.readUnsignedByte();
        int extension = in.readUnsignedByte();
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        if (message != 128 || extension != type) {
            throw new IOException("Expected MirrorLink message " + type + ", got " + message + "/" + extension);
        }
        return payload;
    }

    public void request(boolean incremental) throws IOException {
        request(incremental, 0, 0, width, height);
    }

    public void request(boolean incremental, int x, int y, int w, int h) throws IOException {
        out.write(3);
        out.writeBoolean(incremental);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
    }

    /**
     * Reads the server's messages on a thread of its own from here on: FramebufferUpdates are
     * applied and counted, Device Status and ByeBye are kept.
     */
    public void listen() throws IOException {
        // The server sends nothing while the screen stays the same.
        socket.setSoTimeout(0);
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    readMessage();
                }
            } catch (IOException e) {
                closed = true;
            }
        }, "VncClient");
        reader.setDaemon(true);
        reader.start();
    }

    private void readMessage() throws IOException {
        int type = in.readUnsignedByte();
        if (type == 128) {
            int extension = in.readUnsignedByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            extensions.add(extension);
            if (extension == 11) {
                deviceStatus = ByteBuffer.wrap(payload).getInt();
            } else if (extension == 0) {
                byeBye = true;
            }
            return;
        } else if (type != 0) {
            throw new IOException("Unexpected server message " + type);
        }
        in.readByte();
        List<int[]> rectangles = new ArrayList<>();
        List<Integer> appIds = new ArrayList<>();
        for (int count = in.readUnsignedShort(); count > 0; count--) {
            int[] rect = {in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(),
                    in.readUnsignedShort(), in.readInt()};
            rectangles.add(rect);
            if (rect[4] == RAW) {
                readRaw(rect);
            } else if (rect[4] == DESKTOP_SIZE) {
                width = rect[2];
                height = rect[3];
                pixels = new int[width * height];
            } else if (rect[4] == CONTEXT_INFORMATION) {
                appIds.add(in.readInt());
                in.skipBytes(16);
            } else {
                throw new IOException("Unexpected encoding " + rect[4]);
            }
        }
        rects = rectangles;
        contextAppIds = appIds;
        updates++;
    }

    private void readRaw(int[] rect) throws IOException {
        byte[] data = new byte[rect[2] * rect[3] * bytesPerPixel];
        in.readFully(data);
        ByteBuffer raw = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = rect[1]; y < rect[1] + rect[3]; y++) {
            for (int x = rect[0]; x < rect[0] + rect[2]; x++) {
                int pixel;
                if (bytesPerPixel == 4) {
                    pixel = 0xFF000000 | raw.getInt();
                } else {
                    int rgb = raw.getShort() & 0xFFFF;
                    pixel = 0xFF000000 | ((rgb & 0xF800) << 8) | ((rgb & 0x07E0) << 5) | ((rgb & 0x001F) << 3);
                }
                pixels[y * width + x] = pixel;
            }
        }
    }

    /** Press and release of button 1 at a framebuffer position. */
    public void tap(int x, int y) throws IOException {
        pointer(1, x, y);
        pointer(0, x, y);
    }

    public void pointer(int buttons, int x, int y) throws IOException {
        out.write(5);
        out.write(buttons);
        out.writeShort(x);
        out.writeShort(y);
    }

    /** Press and release of a key. */
    public void key(int keySymbol) throws IOException {
        for (int down = 1; down >= 0; down--) {
            out.write(4);
            out.write(down);
            out.writeShort(0);
            out.writeInt(keySymbol);
        }
    }

    /** Sends a Device Status Request with the status word. */
    public void deviceStatusRequest(int status) throws IOException {
        extension(12, ByteBuffer.allocate(4).putInt(status).array());
    }

    /** Sends the client's ByeBye. */
    public void byeBye() throws IOException {
        extension(0, new byte[0]);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
