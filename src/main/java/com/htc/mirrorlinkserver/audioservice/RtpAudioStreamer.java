package com.htc.mirrorlinkserver.audioservice;

import android.content.Context;
import android.util.Log;

import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.UdpSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Streams captured audio as RTP over UDP. Its run method is the alive thread: it waits for a hello
 * packet, takes the sender as the destination, and only then starts capture.
 */
public class RtpAudioStreamer
		implements
			AudioSink,
			Runnable {

	/*
	 * Custom Tag
	 */
	private final String logTag = "[MirrorLinkServer]"
			+ RtpAudioStreamer.class.getSimpleName();

	/* Network variables */

	/* Hold the address of the remote host */
	private String remoteIp = null;

	/* Hold the MP session id */
	private int sessionId = 0;

	/* Hold the address of the local host */
	private String localHost = null;

	/* Holds the application id for this audio connection */
	private int applicationId = 0;

	/* Holds the remote port value */
	private int remotePort = 0;

	/* Holds the local port value */
	private int localPort = 0;

	/* Flag is used to confirm whether the hello packet is received or not */
	private boolean helloReceived = false;

	/* Flag is used stop the alive thread */
	private volatile boolean stopRequested = false;

	/* Reference to the URI */
	private URI serverUri = null;

	/* Holds the type of the RTP stream for which streamer we are creating */
	private int streamType = -1;

	/* Holds the datagram socket object to send data to remote */
	private UdpSocket datagramSocket = null;

	/* RTP Session Information */
	private AudioSessionInfo sessionInfo = null;

	/* Holds the RtpPacketBuilder object to prepare rtp packet */
	private RtpPacketBuilder rtpPacketBuilder = null;

	/* Holds the alive packet thread object */
	private Thread alivePacketThread = null;

	/* Holds the DataProvider instance */
	private AudioDataProvider audioDataProvider = null;

	/* Holds the audio data which is not processed yet */
	private ArrayList<SequencedBuffer> packetBuffer = null;

	/* Holds the instance of writing thread */
	private WritingThread writingThread = null;

	/* Holds the instance of Client Event listener */
	private ClientEventListener listener = null;

	private Object bufferLock;

	private Context context;

	/* Holds the rtp session termination status */
	private boolean sessionTerminated = false;

	/* Holds the all blocked application Ids */
	private List<Integer> blockedAppIds = null;

	/* Send flag indicating audio data can be sent over network */
	private volatile boolean sendingEnabled = true;

	/*
	 * Constructor
	 */

	public RtpAudioStreamer(int mySessionId, int myAppId, int serviceType,
							ClientEventListener clientListener, Context context) {

		sessionId = mySessionId;
		applicationId = myAppId;
		streamType = serviceType;
		listener = clientListener;
		bufferLock = new Object();
		this.context = context;

		// This list is synchronized because blockAudio and clearBlockedApps can run on different
		// threads; clearBlockedApps also runs on the thread that start2 spawns.
		blockedAppIds = Collections.synchronizedList(new ArrayList<Integer>());
	}

	/**
	 * The sender of the first hello packet becomes the destination. Capture starts only here, so
	 * nothing is captured before a hello arrives.
	 */
	private void determineRemoteIp(InetSocketAddress inetSocketAddress) {
		Log.d(logTag, "determineRemoteIp");

		remoteIp = inetSocketAddress.getAddress().getHostAddress();
		remotePort = inetSocketAddress.getPort();
		Log.d(logTag, "mRemoteClientIp = " + remoteIp + "mRemotePort = "
				+ remotePort);
		if (!initializeAudioDataProvider()) {
			Log.e(logTag, "initializeAudioDataProvider Failed");
			if (listener != null)
				listener.onClientEvent(801,
						streamType, applicationId);
		}
	}

	/**
	 * Sends a packet with a header and extension but no payload. With marker set, the builder also
	 * clears the blocked apps and resets the timestamp and sequence number. It does nothing until
	 * the builder exists.
	 */
	private void sendEmptyRtpPacket(boolean marker) {
		if (rtpPacketBuilder != null) {
			ByteBuffer emptyRtpBuffer = rtpPacketBuilder.buildRtpPacket(null,
					0, 0, marker);
			sendEncodedRtpData(emptyRtpBuffer);
			Log.d(logTag, "sendEmptyRtpPacket Success");
		}
	}

	private boolean createServerUri(String host, int port) {
		boolean bRetStat = false;
		try {
			serverUri = new URI("RTP", null, host, port, null,
					null, null);
			bRetStat = true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			serverUri = null;
			bRetStat = false;
		}

		return bRetStat;
	}

	/**
	 * Sends array bytes 0 to position, so the buffer must be array-backed with its position at the
	 * end of the packet. While sending is disabled or the socket is gone, the packet is dropped
	 * but true is still returned.
	 */
	private boolean sendEncodedRtpData(ByteBuffer audioRtpData) {
		boolean bRetStat = true;
		try {
			// Shares the lock with the alive thread's port update, so remotePort cannot change
			// between the checks and the send.
			synchronized (this) {
				if (sendingEnabled && datagramSocket != null) {
					byte[] data = audioRtpData.array();

					datagramSocket.send(data, audioRtpData.position(),
							remoteIp, remotePort);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Inform the listener about the send error
			if (listener != null) {
				listener.onClientEvent(800,
						streamType, applicationId);
				Log.e(logTag, "notifyError sendEncodedRtpData++");
			}
			bRetStat = false;
		}
		return bRetStat;
	}

	/**
	 * Sends at once through packRtpData; nothing is put in packetBuffer. Zero, negative or null
	 * input returns false without sending.
	 */
	private boolean queueAudioData(ByteBuffer audioData, int maxByteCount) {
		boolean bRetStat = false;
		if (maxByteCount > 0 && audioData != null) {
			bRetStat = packRtpData(audioData, maxByteCount);
		}

		return bRetStat;
	}

	private boolean packRtpData(ByteBuffer pData, int bytesRead) {
		boolean bRetStat = false;

		// A count of -1 marks end of stream and sets the marker bit.
		boolean isEOF = (-1 == bytesRead);
		if (rtpPacketBuilder == null) {
			// Event 806 is reported when the builder does not exist yet, and 809 when it returns
			// no packet.
			if (listener != null)
				listener.onClientEvent(806,
						streamType, applicationId);
		} else {
			ByteBuffer rtpBuffer = rtpPacketBuilder.buildRtpPacket(pData,
					bytesRead, 0, isEOF);
			if (rtpBuffer == null) {
				Log.e(logTag, "buildRtpPacket failed");
				if (listener != null)
					listener.onClientEvent(809,
							streamType, applicationId);
			} else {
				bRetStat = sendEncodedRtpData(rtpBuffer);
			}
		}
		return bRetStat;
	}

	private boolean startAlivePacketThread() {
		boolean bRetStat = true;
		if (alivePacketThread != null) {
			Log.e(logTag, "Audio Streaming is already active");
			bRetStat = false;
		} else {
			alivePacketThread = new Thread(this);
			alivePacketThread.start();
		}
		return bRetStat;
	}

	private void requestAliveStop() {
		stopRequested = true;
	}

	private boolean initializeAudioDataProvider() {
		audioDataProvider = new AudioDataProvider(context);

		boolean bRetStat = audioDataProvider.registerCallback(this,
				48000,
				2048);
		// Event 801 is reported when registration fails, and 802 when streaming cannot start.
		if (!bRetStat) {
			Log.e(logTag, "AudioDataProvider register callback failure");
			if (listener != null)
				listener.onClientEvent(801,
						streamType, applicationId);
		} else {
			if (audioDataProvider.startAudioStreaming()) {
				Log.d(logTag,
						"AudioDataProvider startAudioStreaming success");
				bRetStat = true;
			} else {
				bRetStat = false;
				Log.e(logTag,
						"AudioDataProvider startAudioStreaming failure");
				if (listener != null)
					listener.onClientEvent(802,
							streamType, applicationId);
			}
		}

		return bRetStat;
	}

	private void updateSendingState() {
		// Only the most recently added app with audio content decides. If it is blocked, every
		// packet is dropped in sendEncodedRtpData. The builder must exist.
		int appId = rtpPacketBuilder.getLastAppId();
		if (blockedAppIds.size() > 0 && (blockedAppIds.contains(appId))) {
			sendingEnabled = false;
		} else {
			sendingEnabled = true;
		}

	}

	/*
	 * Initializes the audio server. This method is called by the Parent Thread
	 */
	public URI initializeAudioServer(AudioSessionInfo audioSessionInfo,
									 UdpSocket udpSocket) {

		Log.d(logTag, "initializeAudioServer function in ");
		sessionInfo = audioSessionInfo;
		// Only the first call sets up the socket, thread and URI. Later calls return the existing
		// URI and only replace sessionInfo.
		if (serverUri == null) {
			// This must be set before the alive thread starts, because that thread receives on
			// this socket.
			datagramSocket = udpSocket;

			// Extract the local udp host and port details to pass that
			// information to
			// Mirrorlink Server
			try {
				localHost = udpSocket.getLocalAddress();
				localPort = udpSocket.getLocalPort();
			} catch (MlsException e) {
				e.printStackTrace();
				return null;
			}

			// Starting The alive Thread Which is waiting to recieve the
			// hello packet
			// Once we recieve the hello packet then only we will start
			// Audio capturing
			boolean bRet = startAlivePacketThread();

			if (!bRet) {
				Log.e(logTag, "startAlivePacketThread Failed");
			} else {
				// With no local host or a zero port, the alive thread keeps running and null is
				// returned.
				if (localHost != null) {
					if (localPort != 0) {
						if (createServerUri(localHost, localPort)) {
							// Uri created successfully then only create the
							// Rtp packet builder object
							// and create the packet buffer
							rtpPacketBuilder = new RtpPacketBuilder(this);
							packetBuffer = new ArrayList<SequencedBuffer>();
						} else {
							stopRtpSession();
						}
					}
				}

			}
		}

		return serverUri;

	}

	@Override
	public void start2() {
		new Thread(new Runnable() {
			public void run() {
				sendEmptyRtpPacket(true);
			}
		}).start();
	}

	@Override
	public void setMode(int mode) {
		Log.d(logTag, "On audio data thrown error =" + mode);
		if (listener != null)
			listener.onClientEvent(mode, streamType, applicationId);
	}

	public void blockAudio(int appId, int blockingStatus) {
		Log.d(logTag, "blockAudio, appId : " + appId + ", blockReason : "
				+ blockingStatus + ", mApplicationId = " + applicationId);
		// Status 0 unblocks the app and any other value blocks it; duplicates are not added.
		if (0 == blockingStatus) {
			if (blockedAppIds.contains(appId)) {
				// The cast makes remove match by value rather than by index.
				blockedAppIds.remove((Integer) appId);
			}
		} else {
			if (!blockedAppIds.contains(appId)) {
				blockedAppIds.add(appId);
			}
		}
		if (audioDataProvider == null) {
			Log.d(logTag, "AudioDataProvider is null");
		}
		else if (rtpPacketBuilder == null) {
			Log.d(logTag, "RtpPacket is null");
		}
		else if (8 == blockingStatus) {
			sendingEnabled = false;
		}
		else {
			updateSendingState();
		}
	}

	@Override
	public void writeAudio(ByteBuffer audioData, int maxByteCount) {
		if (maxByteCount <= 0 || audioData == null){
			return;
		}

		// Marks the bytes as consumed, e.g. position 0 with count 2048 leaves position 2048. The
		// builder reads from the array offset, so this does not change what is sent.
		audioData.position(audioData.position() + maxByteCount);

		boolean bRetStat = queueAudioData(audioData, maxByteCount);
		if (!bRetStat) {
			// A failed send is thrown back to the caller of writeAudio.
			throw new IllegalStateException("Failed to queue audio data.");
		}
	}

	public void setContextInfo(boolean audioContent, int appId,
							   int[] appContexts) {
		if (rtpPacketBuilder != null) {
			rtpPacketBuilder.setContextInfo(audioContent, appId, appContexts);
			updateSendingState();
		}
	}

	/**
	 * @return the serverUri
	 */
	public URI getServerUri() {
		Log.d(logTag, "getserveruri called =" + serverUri);
		return serverUri;
	}

	/**
	 * @return the applicationId
	 */
	public int getApplicationId() {
		return applicationId;
	}

	/**
	 * Clear the blocked app Ids
	 */
	public void clearBlockedApps() {
		blockedAppIds.clear();
	}

	/**
	 * Stops the session related to RTP or RTCP.
	 *
	 * @return always true.
	 */
	public boolean stopRtpSession() {
		// Runs once; later calls return true at once. The flag is never reset, so this streamer
		// cannot be restarted.
		if (sessionTerminated) {
			Log.d(logTag, "Session already terminated");
			return true;
		} else {
			sessionTerminated = true;
		}

		try {
			Log.d(logTag, "stopRtpSession called");
			// Release Audio engine first
			if (audioDataProvider != null) {
				boolean res = audioDataProvider.releaseResourses();
				Log.d(logTag, "ret = " + res);
				audioDataProvider = null;
				Log.d(logTag, "stopRtpSession called releaseResourses");
			}
			// Close udp socket
			if (datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
				Log.d(logTag, "stopRtpSession called mRtpDatagramSocket");
			}

			if (writingThread != null) {
				// Signal and wait for the writing thread to terminated.
				writingThread.stopWriting();
				try {
					Log.d(logTag, "mWritingThread.join()++");
					writingThread.join();
					Log.d(logTag, "mWritingThread.join()--");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				writingThread = null;
				Log.d(logTag, "stopRtpSession called mWritingThread");
			}

			// stopRequested is checked only between receives, so this join relies on the blocked
			// receive ending once the socket above is closed.
			if (alivePacketThread != null) {
				// Signal and wait for alive thread to terminated
				requestAliveStop();
				try {
					Log.e(logTag, "mAlivePacketThread.join()++");
					alivePacketThread.join();
					Log.e(logTag, "mAlivePacketThread.join()--");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(logTag, "stopRtpSession called mAlivePacketThread");
			}

			synchronized (bufferLock) {
				if (packetBuffer != null) {
					// Clear the buffer
					packetBuffer.clear();
					packetBuffer = null;
					Log.d(logTag, "stopRtpSession called mBuffer");
				}
			}

			rtpPacketBuilder = null;
			alivePacketThread = null;
			remoteIp = null;
			localHost = null;
			remotePort = 0;
			serverUri = null;
			localPort = 0;

		} catch (MlsException e) {
			e.printStackTrace();
		}
		Log.d(logTag, "stopRtpSession called --");
		return true;

	}

	@Override
	public void run() {
		// One byte is enough, because only the arrival and sender of a hello matter, not its
		// content.
		byte[] receiveData = new byte[1];
		InetSocketAddress inetsocketAddress;
		UdpSocket socket = datagramSocket;
		try {
			Log.d(logTag, " waiting to receive hello packet ");
			inetsocketAddress = socket.receive(receiveData,
					receiveData.length);

			if (inetsocketAddress == null) {
				Log.e(logTag, "remotedetails null ");
				if (listener != null)
					listener.onClientEvent(808,
							streamType, applicationId);
				return;
			}

			determineRemoteIp(inetsocketAddress);

			// Keep on listening for hello packets until stopped
			while (!stopRequested) {
				Log.d(logTag, " waiting to receive hello packet ");
				inetsocketAddress = socket.receiveFrom(receiveData,
						receiveData.length);
				String senderIp = inetsocketAddress.getAddress()
						.getHostAddress();
				// Hellos from any other IP are ignored. The known IP may change its port, and
				// later packets then go to the new port.
				synchronized (this) {
					if (!senderIp.equals(remoteIp)) {
						Log.d(logTag, "Ignoring packet from " + senderIp);
						continue;
					}
					remotePort = inetsocketAddress.getPort();
				}

				helloReceived = true;
				Log.d(logTag, "Hello packet received ");
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onClientEvent(800,
						streamType, applicationId);
				Log.d(logTag, "notifyError called in alive thread");
				helloReceived = false;
			}
		}

	}

	/**
	 * Drains packetBuffer in FIFO order, using each entry's id as the byte count; entries with id
	 * 0 are skipped.
	 */
	private class WritingThread extends Thread {
		private boolean writingStopped;
		RtpAudioStreamer owner;

		public void stopWriting() {
			writingStopped = true;
			Log.d(owner.logTag, "stopWritingThread success");
		}

		@Override
		public void run() {
			while (!writingStopped) {
				SequencedBuffer buffer = null;
				if (owner.packetBuffer == null) {
					// Probably MP got disconnected/resetted ,So notify about
					// the Error and come out from this loop
					// We need not clean up here as of now as we can do later
					if (owner.listener != null) {
						owner.listener.onClientEvent(
								807, owner.streamType,
								owner.applicationId);
						break;
					}
				}
				synchronized (owner.bufferLock) {
					// Checked under the lock so that stopWriting ends the loop before another
					// entry is taken.
					if (writingStopped) {
						break;
					}
					if ((owner.packetBuffer != null)
							&& (owner.packetBuffer.size() > 0)) {
						buffer = owner.packetBuffer.get(0);
						owner.packetBuffer.remove(0);
					}
				}

				if ((buffer != null) && (buffer.getId() != 0)) {
					boolean bRetStat = owner.packRtpData(buffer.getBuffer(),
							buffer.getId());
					if (!bRetStat) {
						Log.e(owner.logTag, "packRtpData failed");
						break;
					}
				}

			}
			Log.d(owner.logTag, "Writing thread existing ");
		}
	}
}
