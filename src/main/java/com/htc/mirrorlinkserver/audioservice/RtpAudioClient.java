/*
 * Receives an RTP audio stream on a UDP socket and plays it through an AudioTrack during a voice
 * session. initializeRtpAudioClient records the socket's local address, allocates buffers and
 * starts a receive thread that runs run(). That thread parses each datagram's RTP header,
 * byte-swaps the 16-bit payload and queues it in sequence-extended order. Once enough data has
 * arrived, a PlaybackThread drains the queue into PlaybackEngine, whose player
 * onDeviceStatusChange creates, starts and stops (test mode creates it up front). Receive or parse
 * errors go to the SessionEventListener as profile events and end the receive loop, and
 * stopRtpAudioClient tears everything down once.
 */
package com.htc.mirrorlinkserver.audioservice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.UdpSocket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class RtpAudioClient implements Runnable {
	public static String TAG = "[MirrorLinkServer]" + RtpAudioClient.class.getSimpleName();

	private static final boolean DUMP_AUDIO = false;
	private int mApplicationID = 0;
	private int mProfileID = -1;
	private int mRtpClientType = 0;
	private static final long VOICE_COMMAND_ENGINE_APP_CATEGORY = Application.combine(61440, 16);
	private SessionEventListener mRtpClientCB = null;
	private URI mClientUri = null;
	private UdpSocket mRtpDatagramSocket = null;
	private int mLocalPort = 0;
	private String mLocalIP = null;
	private Thread mDataReceiveThread = null;
	private PlaybackThread mPlaybackThread = null;
	private boolean mDataReceiveThreadStop = false;

	/**
	 * mHeaderLength, mSeqNumber and mPayloadSize are overwritten by parseRtpHeader for every
	 * datagram and read straight afterwards by run() and queueData on the receive thread.
	 */
	private int mHeaderLength = 0;
	private int mSeqNumber = 0;
	private int mPayloadSize = 0;
	/**
	 * Shared between the receive thread, which fills it in queueData, and the PlaybackThread,
	 * which drains it; it is cleared at end of stream and when the microphone source is disabled.
	 */
	private LinkedBlockingQueue<SequencedBuffer> mDataBuffer = null;
	private ByteBuffer mReceivedDataBuffer = null;
	private boolean mIsMarkerBitSet = false;
	private boolean mIsTerminated = false;
	private boolean mIsFirstPacketReceived = false;
	/**
	 * Sequence numbers here are extended beyond 16 bits, so this keeps growing across wraparound;
	 * mDownloadedDataSize counts every payload byte queued and gates playback start.
	 */
	private int mHighestSeqNumber = 0;
	private long mDownloadedDataSize = 0;
	private boolean mIsMicEnabled = false;
	private boolean mIsVoiceSessionEnabled = false;
	private AudioLogTagHolder mVoiceCommandEngine = null;
	private PlaybackEngine mPlaybackEngine = null;
	private Context mContext = null;

	private static final int DEVICE_STATE_UNAVAILABLE = 0;
	private static final int DEVICE_STATE_AVAILABLE = 1;

	private boolean mIsTestMode = false;

	private class PlaybackEngine {
		private AudioTrack audioTrack = null;
		private ByteBuffer directBuffer = null;
		private FileOutputStream dumpStream = null;

		/**
		 * Marks the remote submix output device connected or disconnected through the hidden
		 * android.media.AudioSystem class via reflection; from Android M the method takes an extra
		 * device-name argument. Every failure is printed and swallowed, so callers continue either
		 * way.
		 */
		private void setDeviceState(int state) {
			Log.i(TAG, "setAudioSystemConnectionState DeviceState = " + state);
			try {
				Class<?> clazz = Class.forName("android.media.AudioSystem");
				Object ins = clazz.newInstance();
				Method method = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					method = clazz.getDeclaredMethod("setDeviceConnectionState", int.class, int.class, String.class,
							String.class);
					method.setAccessible(true);
					method.invoke(ins, clazz.getDeclaredField("DEVICE_OUT_REMOTE_SUBMIX").getInt(null), state,
							"mirrorlink_record", "mirrorlink_rtp_client");
				} else {
					method = clazz.getDeclaredMethod("setDeviceConnectionState", int.class, int.class, String.class);
					method.setAccessible(true);
					method.invoke(ins, clazz.getDeclaredField("DEVICE_OUT_REMOTE_SUBMIX").getInt(null), state,
							"mirrorlink_record");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Packets are written only while the track is playing and are otherwise dropped. The
		 * packet id holds its payload byte count (set in queueData), so it serves as both write
		 * size and dump length. The direct buffer has the same 38400-byte capacity as the receive
		 * buffer, so any payload fits.
		 */
		public void writeAudio(SequencedBuffer rtpPacket) {

			if (audioTrack != null) {
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					directBuffer.put(rtpPacket.getData());
					// flip makes the bytes just put readable from position zero, and clear
					// afterwards empties the buffer for the next packet.
					directBuffer.flip();
					int length = audioTrack.write(directBuffer, rtpPacket.getId(), AudioTrack.WRITE_NON_BLOCKING);
					directBuffer.clear();

					if (dumpStream != null && length > 0) {
						try {
							dumpStream.write(rtpPacket.getData(), 0, rtpPacket.getId());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Returns true only when a new track was built and reached STATE_INITIALIZED; it returns
		 * false if a track already exists or construction throws. The track is 48 kHz stereo
		 * 16-bit PCM in streaming mode with the platform's minimum buffer size.
		 */
		public boolean createPlayer() {
			boolean isCreated = false;
			directBuffer = ByteBuffer.allocateDirect(38400);
			setDeviceState(DEVICE_STATE_AVAILABLE);
			if (audioTrack == null) {
				int bufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
				try {

					// Before Lollipop a non-public constructor is reached by reflection with
					// stream type 12; later releases read the stream type from
					// AudioSystem.STREAM_MIRRORLINK_RECORD instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						Class<?> audioTrackClass = AudioTrack.class;
						Constructor<?> AudioTrackConstructor = audioTrackClass.getDeclaredConstructor(int.class,
								int.class, int.class, int.class, int.class, int.class, int.class, boolean.class);
						AudioTrackConstructor.setAccessible(true);

						audioTrack = (AudioTrack) AudioTrackConstructor.newInstance(12,
								48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
								AudioTrack.MODE_STREAM, 0, true);
					} else {
						Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
						Field field = null;
						if (audioSystemClass != null) {
							field = audioSystemClass.getDeclaredField("STREAM_MIRRORLINK_RECORD");
						}

						audioTrack = new AudioTrack(field.getInt(audioSystemClass), 48000,
								AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
								AudioTrack.MODE_STREAM);
					}

					if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
						throw new IllegalStateException(
								"AudioTrack instance failed to initialize (state is " + audioTrack.getState() + ")");
					}
					isCreated = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "Audio track already created");
			}
			return isCreated;
		}

		public void play() {
			if (audioTrack != null) {
				audioTrack.play();
			}
		}

		public void stop() {
			if (audioTrack != null) {
				audioTrack.stop();
			}
		}

		/**
		 * The submix device is marked unavailable even when no track existed.
		 */
		public void release() {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}
			setDeviceState(DEVICE_STATE_UNAVAILABLE);

			if (dumpStream != null) {
				try {
					dumpStream.close();
				} catch (IOException e) {
					Log.v(TAG, "Failed to close the FileOutputStream for dumpping audio.");
				}
			}
		}
	}

	/**
	 * Test mode, read from the package manager, makes the client create the player during
	 * initialization and start playback as soon as the playback thread starts, instead of waiting
	 * for device status changes.
	 */
	public RtpAudioClient(int type, int appID, int profileID, SessionEventListener cb, Context ctx) {
		this.mRtpClientType = type;
		this.mApplicationID = appID;
		this.mProfileID = profileID;
		this.mRtpClientCB = cb;
		mVoiceCommandEngine = new AudioLogTagHolder();
		mPlaybackEngine = new PlaybackEngine();
		mContext = ctx;
		mIsTestMode = MirrorLinkServer.isTestBuild(mContext.getPackageManager());
	}

	private int AbsDiff(int x, int y) {
		return (x > y) ? (x - y) : (y - x);
	}

	private void clearDataBuffers() {
		if (mReceivedDataBuffer != null) {
			mReceivedDataBuffer.clear();
			mReceivedDataBuffer = null;
			Log.e(TAG, "ReceivedDataBuffer has been deInitialized");
		}

		if (mDataBuffer != null) {
			mDataBuffer.clear();
			mDataBuffer = null;
			Log.e(TAG, "mDataBuffer has been deInitialized ");
		}
	}

	private boolean constructUri(String ip, int port) {
		try {
			mClientUri = new URI("RTP", null, ip, port, null, null, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			mClientUri = null;
			return false;
		}
		Log.d(TAG, "CLIENT URI " + mClientUri);

		return true;
	}

	/**
	 * Swaps each adjacent byte pair in place in the buffer's backing array, turning big-endian
	 * 16-bit samples into little-endian ones; with length 5, bytes 0-1 and 2-3 swap and byte 4
	 * stays. Returns that same array, or null for a null buffer or zero length.
	 */
	private byte[] convertDatatoLittleEndian(ByteBuffer buffer, int length) {

		byte temp;
		if (buffer == null || length == 0) {
			return null;
		}

		byte[] arr = buffer.array();
		for (int i = 0; i + 1 < length; i = i + 2) {
			temp = arr[i];
			arr[i] = arr[i + 1];
			arr[i + 1] = temp;
		}
		return arr;

	}

	/**
	 * The receive loop checks the stop flag only after a receive returns or fails, which is why
	 * stopRtpAudioClient closes the socket before calling this.
	 */
	private void deInitializeDataThread() {
		if (mDataReceiveThread != null) {
			stopDataReceiveThread();
			try {
				Log.e(TAG, "DataRecieveThread ++ ");
				mDataReceiveThread.join();
				Log.e(TAG, "DataRecieveThread -- ");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "DataRecieveThread deInitialized ");
		}
	}

	private void deInitializeDatagramSocket() {
		if (mRtpDatagramSocket != null) {
			try {
				mRtpDatagramSocket.close();
			} catch (MlsException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "DatagramSocket deInitialized ");
		}
	}

	/**
	 * requestStop alone would not wake a thread blocked in take(), so the thread is also
	 * interrupted before the join. The track is stopped and released only after the consumer has
	 * ended.
	 */
	private void deInitializePlaybackThread() {
		if (mPlaybackThread != null) {
			mPlaybackThread.requestStop();
			mPlaybackThread.interrupt();
			try {
				mPlaybackThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "mPlaybackThread deInitialized ");
		}

		if (mPlaybackEngine != null) {
			mPlaybackEngine.stop();
			mPlaybackEngine.release();
			Log.e(TAG, "mPlaybackEngine deInitialized ");
		}
	}

	/**
	 * Reads the extension header, which starts right after the CSRC list, and returns the header
	 * length grown by the 4-byte extension header plus extensionLength 32-bit words, or
	 * statusCode820 on any problem. The profile identifier must be 14476, and at most two words
	 * are accepted: the first is skipped, and the second is compared with the voice command engine
	 * category, where a mismatch is only logged. Example: base 12 with extensionLength 2 gives 12
	 * + 8 + 4 = 24. A length of zero or less leaves the length unchanged.
	 */
	private int handleHeaderExtn(DataInputStream iStream, int readBytes, int headerLength) {
		int retVal = headerLength;
		boolean ret = true;
		short profileIdentifier = 14476;
		short extensionLength = 0;
		long appId = 0;
		// The do/while(false) gives a single exit point: each failure sets retVal and breaks out.
		do {
			try {
				if (readBytes < headerLength + 4) {
					Log.e(TAG, "Not enough data to fit the basic header, all CSRC " + "entries and the first 4 bytes of the "
							+ "extension header");
					retVal = AudioErrorCodes.statusCode820;
					ret = false;
					break;
				}
				profileIdentifier = iStream.readShort();
				if (profileIdentifier != 14476) {
					Log.e(TAG, "Invalid ProfileIdentifier");
					retVal = AudioErrorCodes.statusCode820;
					ret = false;
					break;
				}

				extensionLength = iStream.readShort();
				if (extensionLength > 0) {
					for (int i = 0; i < extensionLength; i++) {
						switch (i) {
						case 0:
							iStream.readInt();
							break;
						case 1:
							appId = validateLongValue(iStream.readInt());
							if (appId != VOICE_COMMAND_ENGINE_APP_CATEGORY) {
								Log.e(TAG, "Only supports the voice command engine.");
							}
							break;
						default:
							Log.e(TAG, "Incorrect header extension length");
							retVal = AudioErrorCodes.statusCode820;
							ret = false;
							break;
						}
						if (!ret) {
							break;
						}
					}
					if (!ret) {
						break;
					}
					// The stream wraps the whole 38400-byte receive array, so reads beyond the
					// datagram still succeed; only this comparison with readBytes catches a
					// truncated extension.
					if (readBytes < headerLength + 4 + extensionLength * 4) {
						Log.e(TAG, "Not enough data to fit the basic header");
						retVal = AudioErrorCodes.statusCode820;
						ret = false;
						break;
					}
					headerLength = headerLength + extensionLength * 4 + 4;
					retVal = headerLength;
				}
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
				retVal = AudioErrorCodes.statusCode820;
				break;
			}
		} while (false);

		return retVal;
	}

	/**
	 * A voice state of 3 creates the player and 2 releases it; a source of 3 starts playback and 2
	 * stops it. A failed createPlayer shuts the whole client down.
	 */
	private void onVoiceCommandSessionChange(byte vcState, byte bSource) {
		if (null != mPlaybackEngine) {
			if (3 == vcState) {
				if (!mPlaybackEngine.createPlayer()) {
					Log.e(TAG, "createPlayer Creation Failure");
					stopRtpAudioClient();
				}

			} else if (2 == vcState) {
				mPlaybackEngine.release();

			}

			if (3 == bSource) {
				mPlaybackEngine.play();
			} else if (2 == bSource) {
				mPlaybackEngine.stop();
			}
		}
	}

	/**
	 * Returns 0 on success after setting mHeaderLength to the payload offset and mPayloadSize to
	 * its length. Otherwise it returns statusCode820 for a malformed header or statusCode821 for a
	 * payload type other than 99. It also records the marker bit and the raw 16-bit sequence
	 * number for queueData.
	 */
	private int parseRtpHeader(byte[] udpPacket, int readBytes) {

		int retVal = 0;
		boolean bExtensionHeader = false;
		byte payLoadType;

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(udpPacket));

		try {
			// first byte: version (2 bits), padding, extension, CSRC count (4 bits)
			int field = dis.readByte();
			int version = (field & 0xC0) >> 6 & 0x03;
			int padding = (field & 0x20) != 0 ? 1 : 0;
			if ((field & 0x10) != 0) {
				bExtensionHeader = true;
			}
			int countCSRC = field & 0x0F;

			// second byte: marker bit and payload type
			field = dis.readByte();
			boolean bMarkerBit = (field & 0x80) != 0;
			payLoadType = (byte) (field & 0x7F);

			// Sequence Number, Time Stamp and SSRC
			mSeqNumber = validateSequenceNum(dis);
			long tempTimeStamp = validateIntValue(dis);
			long tempSsrc = validateIntValue(dis);

			if (version != 2) {
				Log.e(TAG, "Invalid MirrorLink RTP Version  " + version);
				retVal = AudioErrorCodes.statusCode820;
			} else {
				// Example: 100 bytes read with a final byte of 4 leaves 96 bytes for header and
				// payload.
				if (padding == 1 && readBytes > 0) {
					// Remove the padding data from the Payload size;
					// the last byte of the packet holds the padding length
					readBytes -= udpPacket[readBytes - 1] & 0xFF;
				}
				mIsMarkerBitSet = bMarkerBit;
				if (tempTimeStamp < 0) {
					Log.e(TAG, "Invalid TimeStamp ");
					retVal = AudioErrorCodes.statusCode820;
				} else if (tempSsrc < 0) {
					Log.e(TAG, "Invalid TimeStamp ");
					retVal = AudioErrorCodes.statusCode820;
				} else {
					// This is the 12-byte fixed header plus four bytes per CSRC; two CSRCs give
					// 20.
					int headerLength = 12 + (4 * countCSRC);
					if (99 != payLoadType) {
						Log.e(TAG, "PayloadType != 99, Actual Payload Type :" + payLoadType);
						retVal = AudioErrorCodes.statusCode821;
					} else if (readBytes < headerLength) {
						Log.e(TAG, "Not enough data to fit the basic header and all " + "the CSRC entries");
						retVal = AudioErrorCodes.statusCode820;
					} else {
						mHeaderLength = headerLength;
						if (bExtensionHeader == true) {
							// Header extension is present
							dis.skipBytes(4 * countCSRC);
							retVal = handleHeaderExtn(dis, readBytes, headerLength);
							if (retVal != AudioErrorCodes.statusCode820) {
								mHeaderLength = retVal;
							}
						}
						if (retVal != AudioErrorCodes.statusCode820) {
							mPayloadSize = readBytes - mHeaderLength;
							retVal = 0;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			retVal = AudioErrorCodes.statusCode820;
		}
		return retVal;
	}

	/**
	 * Queues the packet with its sequence number extended to a running value. It always returns
	 * true, so the failure branch in run() is not reached from here.
	 */
	private boolean queueData(byte[] data, int size) {
		SequencedBuffer objPacket = new SequencedBuffer();
		if (mIsFirstPacketReceived == false) {
			mIsFirstPacketReceived = true;
			mHighestSeqNumber = mSeqNumber;
			Log.d(TAG, "first time seqno=" + mHighestSeqNumber);

			objPacket.setData(data);
			objPacket.setId(size);
			objPacket.setOrder(mSeqNumber);
			mDataBuffer.offer(objPacket);

		} else {
			int num1, num2, num3;
			// Three candidates keep the upper bits of the highest extended number and set the low
			// 16 bits to the incoming number, in the same, the next and the previous 65536 window;
			// the closest wins. Example: highest 65530 and incoming 3 give 3, 65539 and -65533,
			// with distances 65527, 9 and 131063, so 65539 is chosen.
			num1 = ((mHighestSeqNumber & ~0xFFFF) | mSeqNumber);
			num2 = ((mHighestSeqNumber & ~0xFFFF) + 65536 | mSeqNumber);
			num3 = ((mHighestSeqNumber & ~0xFFFF) - 65536 | mSeqNumber);

			int diff1 = AbsDiff(num1, mHighestSeqNumber);
			int diff2 = AbsDiff(num2, mHighestSeqNumber);
			int diff3 = AbsDiff(num3, mHighestSeqNumber);

			if (diff1 < diff2) {
				if (diff1 < diff3) {
					mSeqNumber = num1;
				} else {
					mSeqNumber = num3;
				}
			} else if (diff2 < diff3) {
				mSeqNumber = num2;
			} else {
				mSeqNumber = num3;
			}

			// A late packet gets its extended number but does not lower the high-water mark.
			if (mSeqNumber > mHighestSeqNumber) {
				mHighestSeqNumber = mSeqNumber;
			}

			objPacket.setId(size);
			objPacket.setOrder(mSeqNumber);
			objPacket.setData(data);
			mDataBuffer.offer(objPacket);

			// The playback thread starts only on a non-first packet, and only once more than two
			// packets are queued and more than 1360 payload bytes have arrived, so playback begins
			// with some data buffered.
			if (mPlaybackThread == null) {
				if (mDataBuffer.size() > 2
						&& mDownloadedDataSize > 1360L) {
					Log.d(TAG, "Playback thread Started");
					mPlaybackThread = new PlaybackThread();
					mPlaybackThread.start();
					if (mIsTestMode && mPlaybackEngine != null) {
						mPlaybackEngine.play();
					}
				}
			}
		}
		return true;
	}

	private boolean startDataReceiveThread() {
		boolean ret = true;

		if (mDataReceiveThread != null) {
			Log.e(TAG, "DataReceive thread for RtpAudioClient is already started ");
			ret = false;
		} else {
			mDataReceiveThread = new Thread(this);
			mDataReceiveThread.start();
		}
		return ret;
	}

	private void stopDataReceiveThread() {
		mDataReceiveThreadStop = true;
	}

	/**
	 * Reads a 32-bit field as unsigned: a negative int gets 2^32 added, so -1 becomes 4294967295.
	 * A failed read yields 0.
	 */
	private long validateIntValue(DataInputStream iStream) {
		long value = 0;
		try {
			value = iStream.readInt();
			if (value < 0) {
				value = value - Integer.MIN_VALUE + 1 + Integer.MAX_VALUE;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same unsigned widening for an int already read; -2 becomes 4294967294.
	 */
	private long validateLongValue(int value) {
		long longVal = value;
		if (longVal < 0) {
			longVal = longVal - Integer.MIN_VALUE + 1 + Integer.MAX_VALUE;
		}

		return longVal;
	}

	/**
	 * Reads 16 bits as unsigned: a negative short gets 65536 added, so -1 becomes 65535. A failed
	 * read yields 0.
	 */
	private int validateSequenceNum(DataInputStream iStream) {
		int value = 0;
		try {
			value = iStream.readShort();
			if (value < 0) {
				value = value - Short.MIN_VALUE + 1 + Short.MAX_VALUE;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	public int getAppId() {
		return mApplicationID;
	}

	public URI getClientUri() {
		return mClientUri;
	}

	/**
	 * Returns the client URI, or null if the socket address cannot be read or a later step fails.
	 * If a URI is already set, the existing one is returned unchanged. Both buffers are allocated
	 * before the receive thread starts because run() uses them straight away.
	 */
	public URI initializeRtpAudioClient(UdpSocket socket) {
		if (mClientUri != null) {
			Log.e(TAG, "ClientURI already Set");
		} else {
			mIsTerminated = false;
			mRtpDatagramSocket = socket;

			try {
				mLocalIP = mRtpDatagramSocket.getLocalAddress();
				mLocalPort = mRtpDatagramSocket.getLocalPort();

			} catch (MlsException e) {
				e.printStackTrace();
				return mClientUri;
			}

			mReceivedDataBuffer = ByteBuffer.allocate(38400);
			mDataBuffer = new LinkedBlockingQueue<SequencedBuffer>();

			// start data recieving thread
			if (startDataReceiveThread() == false) {
				Log.e(TAG, "StartDataReceiveThread Failed");
			} else {
				if (constructUri(mLocalIP, mLocalPort) == false) {
					Log.e(TAG, "Invalid Client URI");
					// stopRtpAudioClient clears mClientUri, so the method then returns null.
					stopRtpAudioClient();
				} else {
					if (mIsTestMode && !mPlaybackEngine.createPlayer()) {
						Log.e(TAG, "createPlayer Creation Failure");
						stopRtpAudioClient();
					}
				}
			}
		}
		return mClientUri;
	}

	/**
	 * Outside test mode the codes drive the player via onVoiceCommandSessionChange; the flags are
	 * updated in every mode. Disabling the microphone source also drops all queued packets.
	 */
	public void onDeviceStatusChange(byte vcState, byte bSource) {

		if (!mIsTestMode) {
			onVoiceCommandSessionChange(vcState, bSource);
		}
		if (3 == vcState) {
			Log.d(TAG, "onDeviceStatusChange voiceInput e");
			mIsVoiceSessionEnabled = true;
		} else if (2 == vcState) {
			Log.d(TAG, "onDeviceStatusChange voiceInput d");
			mIsVoiceSessionEnabled = false;

		}

		if (3 == bSource) {

			Log.d(TAG, "onDeviceStatusChange micInput e");
			mIsMicEnabled = true;

		} else if (2 == bSource) {
			Log.d(TAG, "onDeviceStatusChange micInput d");
			mIsMicEnabled = false;
			if (mDataBuffer != null) {
				mDataBuffer.clear();
			}
		}
	}

	/**
	 * The loop receives into the 38400-byte buffer, parses the header, and copies, swaps and
	 * queues the payload. Every socket, parse or queue failure posts a profile event with the
	 * profile and application ids and ends the thread.
	 */
	@Override
	public void run() {

		int readBytes = -1;
		int errorCode = 0;
		while (mDataReceiveThreadStop == false) {
			try {
				readBytes = mRtpDatagramSocket.receiveLength(mReceivedDataBuffer.array(), mReceivedDataBuffer.capacity());
			} catch (IOException e) {
				e.printStackTrace();
				if (mRtpClientCB != null) {
					mRtpClientCB.onProfileEvent(800, mProfileID, mApplicationID);
				}
				break;
			}

			if (readBytes < 0) {
				if (mRtpClientCB != null) {
					mRtpClientCB.onProfileEvent(AudioErrorCodes.statusCode822, mProfileID, mApplicationID);
				}
				break;
			}

			// Parse the RTP header
			errorCode = parseRtpHeader(mReceivedDataBuffer.array(), readBytes);

			if (errorCode == 0) {

				if (mPayloadSize > 0) {
					// The payload is copied into its own buffer because the byte swap works in
					// place and the receive array is reused for the next datagram.
					ByteBuffer trimmedDataBuffer = ByteBuffer.allocate(mPayloadSize);
					trimmedDataBuffer.put(mReceivedDataBuffer.array(), mHeaderLength, mPayloadSize);
					byte[] dataAfterConverionToLittleEndian = convertDatatoLittleEndian(trimmedDataBuffer, mPayloadSize);
					if (dataAfterConverionToLittleEndian == null) {
						if (mRtpClientCB != null) {
							mRtpClientCB.onProfileEvent(AudioErrorCodes.statusCode823, mProfileID, mApplicationID);
						}
						break;
					}
					mDownloadedDataSize += mPayloadSize;
					if (queueData(dataAfterConverionToLittleEndian, mPayloadSize) == false) {
						if (mRtpClientCB != null) {
							mRtpClientCB.onProfileEvent(AudioErrorCodes.statusCode824, mProfileID, mApplicationID);
						}
						break;
					}
				} else if (mPayloadSize == 0) {
					Log.d(TAG, "Empty rtp packet received");
				} else {
					if (mRtpClientCB != null) {
						mRtpClientCB.onProfileEvent(AudioErrorCodes.statusCode825, mProfileID, mApplicationID);
					}
					break;
				}
				// The marker bit ends a stream: sequence tracking restarts with the next packet
				// and anything still queued is dropped.
				if (mIsMarkerBitSet) {
					Log.i(TAG, "End of stream is marked.");
					mIsFirstPacketReceived = false;
					mDataBuffer.clear();
				}
			} else {
				Log.e(TAG, "ErrorCode is : " + errorCode);
				if (mRtpClientCB != null) {
					mRtpClientCB.onProfileEvent(errorCode, mProfileID, mApplicationID);
				}
				break;
			}

		}
	}

	/**
	 * Repeated calls return true at once. The socket is closed first so the receive thread is not
	 * left waiting in a receive. Then playback is stopped, the receive thread is joined, and the
	 * queues are cleared. Because the engine reference is nulled, a PlaybackThread still running
	 * reports statusCode826.
	 */
	public boolean stopRtpAudioClient() {

		Log.d(TAG, "stopRtpAudioClient ++");
		if (mIsTerminated == true) {
			Log.d(TAG, "Already terminated ");
			return true;
		} else {
			mIsTerminated = true;
		}

		deInitializeDatagramSocket();
		deInitializePlaybackThread();
		deInitializeDataThread();

		clearDataBuffers();

		mRtpDatagramSocket = null;
		mDataReceiveThread = null;
		mPlaybackThread = null;
		mVoiceCommandEngine = null;
		mPlaybackEngine = null;
		mLocalIP = null;
		mLocalPort = 0;
		mClientUri = null;
		Log.d(TAG, "stopRtpAudioClient --");

		return true;
	}

	/**
	 * Consumer side of mDataBuffer. It blocks in take() until a packet arrives, and an interrupt
	 * or requestStop ends it.
	 */
	private class PlaybackThread extends Thread {
		private boolean stopRequested = false;

		public PlaybackThread() {
		}

		public void requestStop() {
			stopRequested = true;
			Log.e(TAG, "Playback thread stopped");
		}

		public void run() {

			for (;;) {
				if (isInterrupted() || stopRequested) {
					break;
				}

				SequencedBuffer pkt = null;
				if (mDataBuffer != null) {
					try {
						pkt = mDataBuffer.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				// Only the listener being present ends the loop here; without one the thread keeps
				// taking packets.
				if (mPlaybackEngine == null) {
					if (mRtpClientCB != null) {
						mRtpClientCB.onProfileEvent(AudioErrorCodes.statusCode826, mProfileID, mApplicationID);
						break;
					}
				}

				if (pkt != null) {
					// Packets are skipped while the most recently parsed datagram carried the
					// marker bit, because that flag is shared with the receive thread.
					if (!mIsMarkerBitSet) {
						if (mPlaybackEngine != null) {
							mPlaybackEngine.writeAudio(pkt);
						}
					}
				}
			}
		}
	}
}
