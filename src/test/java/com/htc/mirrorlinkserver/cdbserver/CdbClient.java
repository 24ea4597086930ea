package com.htc.mirrorlinkserver.cdbserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The head unit's CDB endpoint for the tests: CDB messages (type, length, payload) over TCP, and
 * the SBP packets that ServicePayload messages carry.
 */
public class CdbClient implements AutoCloseable {
    public static final int SERVICES_REQUEST = 0xB101, SERVICES_SUPPORTED = 0xB102, START_SERVICE = 0xB103,
            STOP_SERVICE = 0xB104, SERVICE_PAYLOAD = 0xB105, PING_RESPONSE = 0xB106, SERVICE_RESPONSE = 0xB107,
            PING = 0xB108, BYE = 0xB109;
    public static final byte GET = (byte) 0xB1, SET = (byte) 0xB2, SUBSCRIBE = (byte) 0xB3, ALIVE_REQUEST = (byte) 0xB5,
            ALIVE_RESPONSE = (byte) 0xB6, RESPONSE = (byte) 0xB9;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /** One CDB message: its type and payload. */
    public static class Message {
        public final int type;
        public final ByteBuffer payload;

        Message(int type, byte[] payload) {
            this.type = type;
            this.payload = ByteBuffer.wrap(payload);
        }
    }

    /** One SBP packet of a ServicePayload message. */
    public static class Sbp {
        public byte type;
        public int uid;
        public short packetId;
        public int flags;
        public byte[] data;
    }

    /** uri: the CDB URI LaunchApplication gave, "CDB://host:port". */
    public CdbClient(String uri) throws IOException {
        URI address = URI.create(uri.toLowerCase());
        socket = new Socket(address.getHost(), address.getPort());
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    public Message read() throws IOException {
        int type = in.readUnsignedShort();
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        return new Message(type, payload);
    }

    /** Reads the next message, which must be of the given type. */
    public Message read(int type) throws IOException {
        Message message = read();
        if (message.type != type) {
            throw new AssertionError("Expected 0x" + Integer.toHexString(type) + ", got 0x" + Integer.toHexString(message.type));
        }
        return message;
    }

    /** Reads the next message as a ServicePayload of the service and returns its SBP packet. */
    public Sbp readSbp(int serviceId) throws IOException {
        ByteBuffer payload = read(SERVICE_PAYLOAD).payload;
        if (payload.getShort() != serviceId) {
            throw new AssertionError("ServicePayload of another service");
        }
        payload.get(); // access control
        Sbp sbp = new Sbp();
        sbp.type = payload.get();
        int length = payload.getInt();
        sbp.uid = payload.getInt();
        sbp.packetId = payload.getShort();
        sbp.flags = payload.getInt();
        payload.getInt(); // payload length
        sbp.data = new byte[length - 15];
        payload.get(sbp.data);
        return sbp;
    }

    public void send(int type, byte[] payload) throws IOException {
        out.writeShort(type);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
    }

    /** ServicesSupported of CDB 1.1; each service is {id, access control, name}, version 1.0. */
    public void servicesSupported(int major, Object[]... services) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(256);
        payload.put((byte) major).put((byte) 1).putShort((short) services.length);
        for (Object[] service : services) {
            byte[] name = ((String) service[2]).getBytes(StandardCharsets.US_ASCII);
            payload.putShort(((Integer) service[0]).shortValue()).put((byte) 1).put((byte) 0).put((byte) 0)
                    .put(((Integer) service[1]).byteValue()).put((byte) name.length).put(name);
        }
        byte[] bytes = new byte[payload.position()];
        payload.flip().get(bytes);
        send(SERVICES_SUPPORTED, bytes);
    }

    public void serviceResponse(int serviceId, int code) throws IOException {
        send(SERVICE_RESPONSE, ByteBuffer.allocate(4).putShort((short) serviceId).putShort((short) code).array());
    }

    /** A ServicePayload with the access control byte and the given SBP packet. */
    public void sbp(int serviceId, int access, byte type, int uid, short packetId, byte[] data) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(3 + 20 + data.length);
        payload.putShort((short) serviceId).put((byte) access);
        payload.put(type).putInt(15 + data.length).putInt(uid).putShort(packetId).putInt(0).putInt(data.length)
                .put(data).put((byte) 0xB0);
        send(SERVICE_PAYLOAD, payload.array());
    }

    /** Answers a request packet of an open service (access control 1) with flags 0 and the data. */
    public void respond(int serviceId, Sbp request, byte[] data) throws IOException {
        sbp(serviceId, 1, request.type == ALIVE_REQUEST ? ALIVE_RESPONSE : RESPONSE, request.uid, request.packetId, data);
    }

    /** Reads until the server closes; returns the number of bytes it still sent. */
    public int drain() throws IOException {
        int count = 0;
        while (in.read() >= 0) {
            count++;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
