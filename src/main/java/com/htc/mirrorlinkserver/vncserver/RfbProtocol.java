package com.htc.mirrorlinkserver.vncserver;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.MlsSocket;
import com.htc.mirrorlinkserver.vncserver.utility.FBRequest;
import com.htc.mirrorlinkserver.vncserver.utility.PixelConfig;
import com.htc.mirrorlinkserver.vncserver.utility.PixelFormat;
import com.htc.mirrorlinkserver.vncserver.utility.SecurityTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * This class refers to the sequence of messages passed between the client and
 * MirrorLink Server for RFB handshake
 *
 */
public class RfbProtocol {

	private byte majorVersion;
	private byte minorVersion;
	private PixelFormat pixelFormat;
	private String desktopName;

	private short frameWidth;
	private short frameHeight;
	private MlsSocket stream = null;

	private byte[] requestBuffer;

	private Display display;

	RfbProtocol() {

	}

	/**
	 * A height of 1 or more gives RFB 3.8 and a height of 0 gives 3.7. The minor version then caps
	 * what readProtocolVersion accepts and decides whether failure reasons and SecurityResult are
	 * written.
	 */
	public RfbProtocol(Display d, int width, int height) {
		display = d;
		pixelFormat = new PixelFormat(PixelConfig.RGB565.configure());
		desktopName = "HTC VNC Server";

		this.majorVersion = 3;

		// Default value
		if (height >= 1) {
			this.minorVersion = 8;
		} else if (height == 0) {
			this.minorVersion = 7;
		}

		// Holds one FramebufferUpdateRequest after its type byte: incremental flag (1) plus x, y,
		// width and height (2 each) = 9 bytes. It is reused for every request.
		requestBuffer = new byte[9];
	}

	/**
	 * Writes a 4-byte length and then the text. The messages passed here are ASCII, so the
	 * character count equals the byte count.
	 */
	private void writeString(String data) throws MlsException, IOException {
		int length = data.length();
		stream.writeInt(length);
		stream.write(data.getBytes(), 0, length);
	}

	/**
	 * Protocol version is sent in the widely used ProtocolVersion message. The
	 * version follows "Major
	 * Minor" convention. minor version is 08. When the server receives the
	 * protocol version from the client, it examines it and can decide whether
	 * to support that client or not. If client's support are to be entertained,
	 * the server just echos the message, with the same Major and Minor Version.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void sendProtocolVersion() throws MlsException, IOException {

		// With 3 and 8 this gives "RFB 003.008\n", the 12 bytes the client side reads back.
		String message = String.format(Locale.US,
				"RFB %03d.%03d\n", majorVersion, minorVersion);
		stream.writeString(message);
		Log.d("[MirrorLinkServer] RfbProtocol", "Server's RFB Version (" + majorVersion + ", " + minorVersion
				+ ")");
	}

	/**
	 * In return to ProtocolVersion message from the client, the user will send
	 * its ProtocolVersion Variable. The user must check whether the client is
	 * exactly equal to the RFB Version as indicated by the user or not.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void readProtocolVersion() throws MlsException, IOException {

		// "RFB xxx.yyy\n" is exactly 12 bytes.
		byte[] data = new byte[12];
		stream.readFullyRange(data, 0, data.length);

		String input = new String(data);

		// Only major 003 with minor 007 or 008 passes.
		if (input.matches("RFB [0][0][3].[0][0][78]\n")) {
			// Each ASCII digit minus '0' (0x30) gives its value, so "003" becomes 3.
			majorVersion = (byte) ((data[4] - 0x30) * 100 + (data[5] - 0x30)
					* 10 + (data[6] - 0x30));
			// For "008" this is 0 + 0, and LowerMinVer adds 8.
			byte higherMinVer = (byte) ((data[8] - 0x30) * 100 + (data[9] - 0x30) * 10);
			byte LowerMinVer = (byte) (data[10] - 0x30);

			byte clientMinorVersion = (byte) (higherMinVer + LowerMinVer);

			// The server drops to the client's minor version. A 3.7 client against a 3.8 server
			// runs as 3.7, and later 3.8-only messages are skipped.
			if (clientMinorVersion <= minorVersion) {
				minorVersion = clientMinorVersion;

				Log.d("[MirrorLinkServer] RfbProtocol", "Client's RFB Version (" + majorVersion + ", "
						+ minorVersion + ")");

			} else {
				// The rejection writes the security list built with false. A 3.8 peer also gets a
				// reason string, and the exception ends the handshake.
				byte[] b = SecurityTypes.toByteArray(false);
				stream.write(b, 0, b.length);

				if (minorVersion >= 8) {
					writeString("Invalid Protocol Version received from client");
				}

				throw new MlsException(
						"Client's Rfb Version must be equal to or lesser than Server's");
			}
		} else {
			byte[] b = SecurityTypes.toByteArray(false);
			stream.write(b, 0, b.length);

			if (minorVersion >= 8) {
				Log.d("[MirrorLinkServer] RfbProtocol", "Invalid Protocol Version received : " + input);
				writeString("Invalid Protocol Version received from client");
			}

			throw new MlsException("Protocol Version Not Supported");
		}

	}

	/**
	 * After the protocol version is exchanged, the server sends a list of
	 * authentication schemes it supports to the Client. The client selects one
	 * of the scheme and the initial handshaking protocol runs, specific to the
	 * selected scheme. The user supports only "None" Security Type which is a
	 * NULL Authentication Scheme (Client and Server are same HU). This method
	 * composes a byte containing encoded string of security types supported and
	 * is then written on to the socket.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void sendSecurityTypes() throws MlsException, IOException {

		byte[] data = SecurityTypes.toByteArray(true);
		stream.write(data, 0, data.length);
		Log.d("[MirrorLinkServer] RfbProtocol", "Server's Security Types Sent");
	}

	/**
	 * After client receives Security Types as Server's selection, client
	 * selects one Security Type. client sends back the index of Security Type
	 * as a single byte. User should assign client with selected SecurityType.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void readSecurityType() throws MlsException, IOException {

		int res = stream.readUnsignedByte();
		SecurityTypes type = SecurityTypes.getSecurityType(res);

		// Only None is accepted. An unknown id gives a null type and is rejected.
		if (type != null && type.getTypeId() == SecurityTypes.None.getTypeId()) {
			Log.d("[MirrorLinkServer] RfbProtocol", "Client Finalized Security Type : "
					+ res);
		} else {
			// A result of 1 reports failure. It is written only for 3.8, like the reason string
			// after it.
			sendSecurityResult(1);
			if (minorVersion >= 8) {
				Log.i("[MirrorLinkServer] RfbProtocol", "Security Type not supported");
				writeString("Security Type not supported");
			}
			throw new MlsException("Security Type not supported");
		}
	}

	/**
	 * ClientInit is a single byte, either 1 or 0 indicating Shared Flag.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public int readSharedFlag() throws MlsException, IOException {
		return stream.readUnsignedByte();
	}

	/**
	 * ServerInit message is sent from server to client after read shared flag.
	 * Format can be known by go through the method. The pixel format of this
	 * Display is originally set.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void sendServerInit() throws MlsException, IOException {

		// ServerInit is built in memory so it reaches the socket in one write.
		ByteArrayOutputStream eos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(eos);

		Point xy = new Point();
		display.getRealSize(xy);
		// Sizes above 32767 turn negative as a short, but writeShort sends the low 16 bits, so a
		// reader treating them as unsigned gets the real size.
		frameWidth = (short) xy.x;
		frameHeight = (short) xy.y;

		os.writeShort(frameWidth);
		os.writeShort(frameHeight);
		os.write(pixelFormat.toByteArray());
		os.writeInt(desktopName.length());
		os.write(desktopName.getBytes(), 0, desktopName.length());

		byte[] b = eos.toByteArray();
		stream.write(b, 0, b.length);
		os.close();
		eos.close();

	}

	/**
	 * After Server's Init message was sent, Client will send a formatted data of
	 * pixel format. This message will interpret the information and store it in
	 * its corresponding safe variable.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void readPixelFormat() throws MlsException, IOException {

		// 19 bytes is SetPixelFormat after its type byte: 3 padding bytes plus the 16-byte pixel
		// format.
		byte[] data = new byte[19];
		stream.readFullyRange(data, 0, data.length);
		pixelFormat.parseByteArray(data);
		Log.d("[MirrorLinkServer] RfbProtocol",
				"Pixel Format from client : " + pixelFormat.getBytesPerPixel());
	}

	/**
	 * CutText indicates either ClientCutText or ServerCutText.
	 *
	 * @throws MlsException
	 * @throws IOException
	 */
	public void readClientCutText() throws MlsException, IOException {

		// padding
		stream.readByte();
		stream.readByte();
		stream.readByte();

		int lengths = stream.readInt();
		Log.i("[MirrorLinkServer] RfbProtocol", "Payload Length : " + lengths);

		// A negative int means the declared length does not fit in a signed int, and it is
		// rejected.
		if (lengths < 0) {
			throw new MlsException("Invalid Client Cut Text length : " + lengths);
		}

		// read the payload in bounded chunks
		byte[] data = new byte[Math.min(lengths, 4096)];
		int remaining = lengths;

		while (remaining > 0) {
			int count = Math.min(remaining, data.length);
			stream.readFullyRange(data, 0, count);
			Log.d("[MirrorLinkServer] RfbProtocol", "Client Cut Text : " + new String(data, 0, count));
			remaining -= count;
		}
	}

	public MlsSocket getStream() {
		return stream;
	}

	public PixelFormat getPixelFormat() {
		return pixelFormat;
	}

	/**
	 * After this, calls that use the stream or pixel format throw NullPointerException.
	 */
	public void release() {
		pixelFormat = null;
		stream = null;
	}

	public void setStream(MlsSocket s) {
		stream = s;
	}

	/**
	 * Uses the shared 9-byte buffer, so reads must not overlap.
	 */
	public void readFramebufferUpdateRequest(FBRequest req)
			throws MlsException, IOException {
		stream.readFullyRange(requestBuffer, 0,
				requestBuffer.length);
		req.parseByteArray(requestBuffer);
	}

	public void sendSecurityResult(Integer values) throws MlsException,
			IOException {
		// SecurityResult is sent only for 3.8. Under 3.7 with None it is omitted.
		if (majorVersion >= 3 && minorVersion >= 8) {
			stream.writeInt(values);
			Log.d("[MirrorLinkServer] RfbProtocol", "Security Result : " + values);
		}
	}

}
