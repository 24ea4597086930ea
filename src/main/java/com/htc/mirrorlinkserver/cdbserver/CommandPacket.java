/*
 * Holds one command header decoded from a ByteBuffer, with public request fields (timeoutTask,
 * responded, acknowledged) that parse never touches. parse reads the fixed header fields in order,
 * copies any payload into a fresh buffer and returns it, or returns a substitute 8-byte buffer
 * when the input's last byte is not the expected terminator. toString and its two private helpers
 * turn the type byte and UID into log labels, falling back to the raw number.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.os.Bundle;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.TimerTask;

public class CommandPacket {

    /**
     * Not read by parse, so it stays 0 unless assigned directly.
     */
    public short service = 0;
    public byte type = 0;
    public int length = 0;
    public int uid = 0;
    public short packetId = 0;
    public int flags = 0;
    public int payloadLength = 0;
    public Bundle payload = null;
    public TimerTask timeoutTask = null;
    public boolean responded = false;
    public boolean acknowledged = false;

    /**
     * Creates a String (for debugging) out of a byte.
     */
    private static String typeName(byte type) {
        switch (type) {
            case (byte) 0xb0:
                return "END_C";
            case -127:
                return "END";
            case -79:
                return "Get";
            case -78:
                return "Set";
            case -77:
                return "Subscribe";
            case -76:
                return "Cancel";
            case -71:
                return "Response";
            case -75:
                return "AliveRequest";
            case -74:
                return "AliveResponse";
            case -73:
                return "AuthenticationChallenge";
            case -72:
                return "AuthenticationResponse";
            default:
                return Byte.toString(type);
        }
    }

    /**
     * Creates a String (for debugging) out of the UID.
     */
    private static String uidName(int uid) {
        switch (uid) {
            case 179062080:
                return "GpsService.NMEA";
            case -1660374627:
                return "GpsService.NMEA_description";
            case 1462396001:
                return "LocationService.GeoLocation";
            default:
                return "0x" + Integer.toHexString(uid);
        }
    }

    /**
     * Reads 19 header bytes from the current position in the buffer's byte order, and any of these
     * gets throws BufferUnderflowException if fewer remain.
     */
    public ByteBuffer parse(ByteBuffer buff) {
        ByteBuffer extra = null;

        this.type = buff.get();
        this.length = buff.getInt();
        this.uid = buff.getInt();
        this.packetId = buff.getShort();
        this.flags = buff.getInt();
        this.payloadLength = buff.getInt();

        // A zero payloadLength skips the copy however large length is, and length must exceed 15
        // for a copy.
        if ((payloadLength != 0) && (length > 15)) {
            // The payload is taken as length minus 14 bytes: a length of 20 copies 6 bytes, and if
            // fewer bytes remain this throws before anything is copied.
            if (length - 14 > buff.remaining()) {
                throw new BufferUnderflowException();
            }
            extra = ByteBuffer.allocate(length - 14);
            buff.get(extra.array());
            ((Buffer) extra).position(0);
        }

        // Absolute get on the last slot, so it checks the byte at capacity minus 1 whatever the
        // position or limit, without moving the position; any other value replaces the payload
        // with an 8-byte buffer holding the ints 0 and 2.
        if (buff.get(buff.capacity() - 1) != (byte)0xb0) {
            extra = ByteBuffer.allocate(8);
            extra.putInt(0);
            extra.putInt(2);
            ((Buffer) extra).position(0);
        }

        // Null when there is no payload and the last byte matches.
        return extra;
    }

    /**
     * Creates a simple String for debugging this header-packet.
     */
    @Override
    public String toString() {
        return "Command Type: " + CommandPacket.typeName(this.type) + ", UID: "
                + CommandPacket.uidName(this.uid) + ", packet_id: " + this.packetId;
    }
}
