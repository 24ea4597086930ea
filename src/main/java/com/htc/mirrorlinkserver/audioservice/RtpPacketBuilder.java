package com.htc.mirrorlinkserver.audioservice;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides utility functions for manipulating the RTP packet
 * header and payload. The private functions of this class build the
 * header of the RTP packet in the form of bytes and returns a
 * ByteBuffer reference comprising of header bytes optionally
 * followed by audio bytes.
 *
 */
public class RtpPacketBuilder {

	/* Logcat Tag */
	private final String logTag = "[MirrorLinkServer]"
			+ RtpPacketBuilder.class.getSimpleName();

	/* This array holds values for the first three 32 bit fields of the
	 * RTP header
	 */
	private int headerWords[] = new int[3];

	/* Flag indicates RTP Version of this RTP packet
	 */
	private int rtpVersion = 0x2;

	/* If the padding is set, the padding bit indicates that the
	 * packet contains one or more additional padding octets at the end
	 * which are not part of the payload.  The last octet of the padding
	 * contains a count of how many padding octets should be ignored, including
	 * itself.
	 */
	private int paddingBit = 0x0;

	/* If the extension bit is set, the packet contains one extension header
	 * which must appear immediately following the fixed header and any
	 * contributing source (CSRC) identifiers.  The extension header
	 * contains a 16-bit length field that counts the number of 32-bit words in
	 * the extension, excluding the four-bit extension header.
	 */
	private int extensionBit = 0x1;

	/* The CSRC count contains the number of CSRC identifiers that follow
	 * the source identifier in the fixed part of the RTP header.
	 * will always be set to 0 as we are using RTP for delivery of audio streams
	 * from single SSRC source (MLDC)
	 */
	private int csrcCount = 0x0;

	/* Marker bit is set to 1 to indicate the arrival of last packet/frame of the
	 * current stream , normally it is set to 0
	 */
	private int markerBit = 0x0;

	/* The payload type identifies the format of the RTP payload and determines
	 * its interpretation by the application.
	 */
	private int payloadType = 99;

	/* The sequence number increments by one for each RTP data packet sent,
	 * and may be used by the receiver (MLS) to detect packet loss and to restore
	 * packet sequence. When the counter reaches its maximum value, it rolls
	 * over to zero, so the initial value of the counter is set to 0
	 * (though the initial value should be random (unpredictable)).
	 */
	private int sequenceNumber = 0x0;

	/* The timestamp reflects the sampling instant of the first octet in the RTP
	 * data packet; kept as a signed long and masked to 32 bits when written
	 */
	private long timestamp = 0;

	/* The SSRC field identifies the synchronization source.  This identifier
	 * is chosen randomly, with the intent that no two synchronization sources within
	 * the same RTP session will have the same SSRC identifier.
	 * MLDC is the only SSRC source for the RTP audio streams
	 */
	private int ssrc = 0;
	
	/* Extension profile value */
	private short extensionProfile = (short) 0x388C;

	/* Holds true if the extension header needs to be rebuilt */
	private volatile boolean headerDirty = false;

	/* Holds the cached Extension value */
	private byte[] cachedExtension = null;

	/* Combined header and payload */
	private ByteBuffer packetBuffer = null;

	/**
	 * appIds keeps insertion order, so its last entry is the most recently reported app with
	 * audio; the map holds that app's context values. Both are guarded by this.
	 */
	private Map<Integer, int[]> appIdToContent = new HashMap<Integer, int[]>();
	private List<Integer> appIds = new ArrayList<Integer>();
	
	private RtpAudioStreamer streamer;

	/*
	 * Constructs the RtpPacket object based on the parameters provided.
	 */
	public RtpPacketBuilder(RtpAudioStreamer streamer) {
		
		this.streamer = streamer;
		// Setting the header dirty bit true so that it is ready for new updates
		headerDirty = true;

		/* Combine the header, extension header and payload together */
		packetBuffer = ByteBuffer.allocate(5600);
	}

	/* Increments the timestamp value according to the provided length.
	 */
	private void advanceTimestamp(int length) {
		// Timestamp advances by 1 on every 4 bytes of data
		timestamp = timestamp + (length / 4);
		// The timestamp gains one unit per 4 bytes, e.g. 2048 bytes add 512. Past 0xffffffff it
		// restarts at length / 4, so 0xffffff00 plus 512 gives 512.
		if (timestamp > 0xffffffffL) {
			// Roll over the timestamp after max value
			timestamp = (length / 4);
		}
	}

	/* Prepares and returns the RTP extension header, reusing the cached
	 * one while the context information is unchanged.
	 */
	private byte[] buildExtensionHeader(int appId, int appIdCount) {
		// Rebuilt only after setContextInfo sets headerDirty. The first word holds the profile in
		// its upper 16 bits and the length in words below it, followed by one (appId, context)
		// word pair per context, newest app first. E.g. two apps with 1 and 2 contexts give 3
		// pairs: 4 + 24 = 28 bytes, length 6.
		ByteBuffer extensionRet = null;

		byte[] extensionHeader = null;
		if ((false == headerDirty) && (cachedExtension != null)) {
			extensionHeader = cachedExtension;
		} else {
			synchronized (this) {
				int appIdSize = appIds.size();
				int extensionCount = 0;
				int extensionSize = 4;
				if (appIdSize > 0) {
					for (int i = 0; i < appIdSize; ++i) {
						int curAppId = appIds.get(i);
						int[] curContent = appIdToContent.get(curAppId);
						extensionSize += curContent.length * 4 * 2;
						extensionCount += curContent.length;
					}

					extensionRet = ByteBuffer.allocate(extensionSize);
					int headerWord1 = extensionProfile << 16 | (short) (extensionCount * 2);
					extensionRet.putInt(headerWord1);
					for (int i = appIdSize - 1; i >= 0; --i) {
						int curAppId = appIds.get(i);
						int[] curContent = appIdToContent.get(curAppId);
						for (int j = 0; j < curContent.length; ++j) {
							extensionRet.putInt(curAppId);
							extensionRet.putInt(curContent[j]);
						}
					}
				} else {
					// With no apps, the extension is 12 bytes: length 2 and two zero words.
					extensionSize = 12;
					extensionRet = ByteBuffer.allocate(extensionSize);
					int headerWord1 = extensionProfile << 16 | 0;
					headerWord1 |= 0x00000002;
					extensionRet.putInt(headerWord1);
					extensionRet.putInt(0);
					extensionRet.putInt(0);
				}

			}
			cachedExtension = extensionRet.array();
			headerDirty = false;
			extensionHeader = cachedExtension;
		}

		return extensionHeader;
	}

	/**
	 * Swaps each byte pair in place in the caller's array, starting at the array offset, not the
	 * position: 0x34 0x12 becomes 0x12 0x34. The count must be even.
	 */
	private byte[] toBigEndian(ByteBuffer audioData, int maxByteCount) {
		byte[] buffer = audioData.array();
    	int offs = (audioData).arrayOffset();
		int sampleSize = 2;
		for (int i = offs; i < (offs + maxByteCount); i = i + sampleSize) {
			 byte temp = buffer[i];
			 buffer[i] = buffer[i + 1];
			 buffer[i + 1] = temp;
		}
		return buffer;
	}

	/* Increments the sequence number value
	 */
	private void advanceSequenceNumber() {
		sequenceNumber = sequenceNumber + 1;
		// Wraps from 65535 to 0.
		if (sequenceNumber > 0xffff) {
			// Roll over the sequence number after max allowed value of UINT16
			sequenceNumber = 0;
		}
	}

	/* Initializes the SSRC to a random number
	 */
	private void initSsrc() {
		// Stays 0 until the first packet with payload, so earlier packets carry SSRC 0. A draw
		// that rounds to 0 is repeated on the next packet; the range is 0 to 1000.
		if (ssrc == 0) {
			ssrc = (int) Math.round(Math.random() * 1000);
		}
	}

	public synchronized int getLastAppId() {
		// Returns 0 when no app has audio content.
		int ret = 0;
		int size = appIds.size();
		if (size > 0) {
			ret = appIds.get(size - 1);
		}
		return ret;
	}

	/* Builds the combined packet: the 12 byte fixed header, the extension
	 * header and, if given, the audio payload.
	 */

	public ByteBuffer buildRtpPacket(ByteBuffer audioData, int maxByteCount,
									 int extensionFlag, boolean isEOF) {

		byte[] encodedRtpHeader = null;

		// Setting the marker bit and clearing the blocked apps in case of EOF Frame
		if (isEOF) {
			Log.d(logTag, "Setting marker bit for EOF Frame");
			markerBit = 0x1;
			streamer.clearBlockedApps();
		} else {
			markerBit = 0x0;
		}

		/* Encode various fields for the RTP header */

		/* Rtp Version will take first 2 bits */
		headerWords[0] = 0;
		// With the defaults, the first word is 0x90630000 plus the sequence number, or 0x90E30000
		// plus it when the marker is set.
		headerWords[0] = headerWords[0] | (rtpVersion << 30);

		/* Padding bit the next one bit*/
		headerWords[0] = headerWords[0] | paddingBit << 29;

		/* Extension bit will be the next one bit*/
		headerWords[0] = headerWords[0] | extensionBit << 28;

		/* CSRC Count value will be the next four bits*/
		headerWords[0] = headerWords[0] | csrcCount << 24;

		/* Marker bit is the next one bit*/
		headerWords[0] = headerWords[0] | markerBit << 23;

		/* Payload type will take the next 7 bits*/
		headerWords[0] = headerWords[0] | payloadType << 16;

		// Empty packets keep the previous timestamp, while the sequence number still advances. The
		// timestamp already includes this packet, so the first 2048-byte packet carries 512.
		if ((audioData != null) && (maxByteCount != 0)) {
			// Advance and update the timestamp value according to the
			// provided length
			advanceTimestamp(maxByteCount);

			// Initialize ssrc value if not already
			initSsrc();
		}

		/* Next sixteen bits will represent the sequence number of the current packet */
		headerWords[0] = headerWords[0] | sequenceNumber;

		/* Second word-timestamp */
		long signedTimestamp = timestamp & 0xffffffffL;
		headerWords[1] = (int) signedTimestamp;

		/* Third word-Ssrc */
		headerWords[2] = ssrc;

		// Remove the existing contents from the buffer
		packetBuffer.clear();

		// Added the fixed header first
		packetBuffer.putInt(headerWords[0]);
		packetBuffer.putInt(headerWords[1]);
		packetBuffer.putInt(headerWords[2]);

		/* Add rtp extension after that */
		encodedRtpHeader = buildExtensionHeader(extensionFlag, 0);
		packetBuffer.put(encodedRtpHeader);

		if (audioData != null) {
			byte[] payload = toBigEndian(audioData, maxByteCount);
			if (payload != null) {
				// Header, extension and payload must fit in 5600 bytes or put throws
				// BufferOverflowException; 12 + 12 + 2048 is 2072.
				packetBuffer.put(payload, audioData.arrayOffset(), maxByteCount);
			} else {
				Log.e(logTag, "Failed to convert audio data to big-endian.");
			}
		}

		// Update and advance the value of the sequence number
		advanceSequenceNumber();

		// Reset the timestamp and sequence value to 0 in case of EOF
		if (isEOF) {
			// The reset comes after the packet is built, so the marked packet keeps the old values
			// and the next one starts from zero.
			timestamp = 0;
			sequenceNumber = 0;
		}

		// The same buffer is returned every time, so it must be sent before the next build
		// overwrites it.
		return packetBuffer;
	}

	/**
	 * Set Context information.
	 *
	 * @param audioContent
	 *            whether the application has audio content
	 * @param appId
	 *            the application id
	 * @param appContexts
	 *            the application contexts
	 */
	public void setContextInfo(boolean audioContent, int appId,
			int[] appContexts) {
		Log.d(logTag, "setContextInfo, audioContent : " + audioContent
				+ ", AppId : " + appId);
		synchronized (this) {
			// Removing and re-adding moves the app to the end, making it the last app; false only
			// removes it. The cast removes by value, not by index.
			if (appIds.contains(appId)) {
				appIds.remove((Integer) appId);
			}
			if (appIdToContent.containsKey(appId)) {
				appIdToContent.remove((Integer) appId);
			}
			if (audioContent) {
				appIds.add(appId);
				appIdToContent.put(appId, appContexts);
			}
		}
		// Set outside the lock, so the next build rebuilds the extension.
		headerDirty = true;
	}
}
