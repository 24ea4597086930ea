package com.htc.mirrorlinkserver.audioservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The head unit's RTP side for the tests: a UDP socket that says hello to the phone's RTP server
 * and reads its packets, or sends RTP packets to the phone's RTP client.
 */
public class RtpClient implements AutoCloseable {
    private final DatagramSocket socket = new DatagramSocket();
    private final InetSocketAddress phone;

    /** uri: the AppURI of LaunchApplication, "RTP://host:port". */
    public RtpClient(String uri) throws IOException {
        URI parsed = URI.create(uri.toLowerCase());
        phone = new InetSocketAddress(parsed.getHost(), parsed.getPort());
    }

    /** The hello datagram after which the RTP server streams to this socket. */
    public void hello() throws IOException {
        send(new byte[] {0});
    }

    public void send(byte[] datagram) throws IOException {
        socket.send(new DatagramPacket(datagram, datagram.length, phone));
    }

    /** The next packet from the phone, or null if none comes within the time. */
    public Packet receive(int millis) throws IOException {
        byte[] buffer = new byte[65536];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        socket.setSoTimeout(millis);
        try {
            socket.receive(datagram);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new Packet(Arrays.copyOf(buffer, datagram.getLength()));
    }

    /** An RTP packet: fixed header, the extension (profile 0x388C) with the given words, payload. */
    public static byte[] packet(int version, int payloadType, boolean marker, int sequence, long timestamp,
            int[] extension, byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(16 + extension.length * 4 + payload.length);
        packet.put((byte) (version << 6 | 0x10));
        packet.put((byte) ((marker ? 0x80 : 0) | payloadType));
        packet.putShort((short) sequence);
        packet.putInt((int) timestamp);
        packet.putInt(1234);
        packet.putInt(0x388C << 16 | extension.length);
        for (int word : extension) {
            packet.putInt(word);
        }
        packet.put(payload);
        return packet.array();
    }

    @Override
    public void close() {
        socket.close();
    }

    /** An RTP packet as received. */
    public static class Packet {
        public final int version;
        public final boolean marker;
        public final int payloadType;
        public final int sequence;
        public final long timestamp;
        /** The header extension's profile and its words. */
        public final int extensionProfile;
        public final int[] extension;
        public final byte[] payload;

        Packet(byte[] data) {
            ByteBuffer in = ByteBuffer.wrap(data);
            int first = in.get() & 0xff;
            version = first >> 6;
            int second = in.get() & 0xff;
            marker = (second & 0x80) != 0;
            payloadType = second & 0x7f;
            sequence = in.getShort() & 0xffff;
            timestamp = in.getInt() & 0xffffffffL;
            in.getInt();
            in.position(in.position() + 4 * (first & 0x0f));
            if ((first & 0x10) != 0) {
                int word = in.getInt();
                extensionProfile = word >>> 16;
                extension = new int[word & 0xffff];
                for (int i = 0; i < extension.length; i++) {
                    extension[i] = in.getInt();
                }
            } else {
                extensionProfile = 0;
                extension = new int[0];
            }
            payload = Arrays.copyOfRange(data, in.position(), data.length);
        }

        /** The payload's big-endian 16-bit samples. */
        public short[] samples() {
            short[] samples = new short[payload.length / 2];
            ByteBuffer.wrap(payload).asShortBuffer().get(samples);
            return samples;
        }
    }
}
