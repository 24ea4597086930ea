/*
 * Manages the outgoing RTP audio server stream and the incoming RTP audio client stream, each
 * bound to a UDP socket on the MirrorLink network interface. getAudioList must run before any
 * launch call, because createRtpServer and createRtpClient look up the requested application ID in
 * the list it builds. The launch calls create or reuse a streamer and its socket, and both are
 * stored under the profile ID. getRtpServerUris and getRtpClientUris can bind a socket in advance
 * under key 0, and a later launch with that key reuses it. One shared StreamStatus is updated as
 * streams start and stop, and streamer errors are forwarded to both listeners.
 */
package com.htc.mirrorlinkserver.audioservice;

import android.content.Context;
import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer2;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.SessionInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.PortRange;
import com.htc.mirrorlinkserver.net.UdpSocket;

import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class RtpManager {

	/**
	 * Only one instance exists per manager, so each listener receives the same object. The init
	 * helpers set serverState and clientState to 2, and the terminate methods set them back to 0.
	 */
	public class StreamStatus {
		public int serverState = 0;
		public int localState = 0;
		public int clientState = 0;
		public int remoteState = 0;
		public String payloadType = null;
		public int clockRate = 0;
	}

	private final String logTag = "[MirrorLinkServer]" + RtpManager.class.getSimpleName();
	private StreamStatus status = null;
	private Context context;
	private List<Application> audioList = null;
	private AudioCallback statusListener = null;
	/**
	 * The streamer tables and the socket tables use the same key, which is the profile ID passed
	 * to the launch and terminate methods. A key can hold a socket without a streamer, because the
	 * getRtp...Uris methods bind sockets ahead of any launch.
	 */
	private Hashtable<Integer, RtpAudioStreamer> rtpServers = null;
	private Hashtable<Integer, RtpAudioClient> rtpClients = null;
	private ErrorListener errorListener = null;
	private Hashtable<Integer, UdpSocket> serverSockets = null;
	private Hashtable<Integer, UdpSocket> clientSockets = null;

	/**
	 * Passed to every RtpAudioStreamer. It reports the event to the status listener first, then to
	 * the error listener with true to mark the server side.
	 */
	ClientEventListener serverErrorCallback = new ClientEventListener() {
		@Override
		public void onClientEvent(int state, int appId, int profileId) {
			Log.d(logTag, "Notify error called server reason " + state);
			if (statusListener != null) {
				statusListener.onStateChanged(state, appId, profileId);
			}

			if (errorListener != null) {
				errorListener.onSessionError(state, appId, true);
			}
		}
	};

	/**
	 * This is the client-side counterpart of serverErrorCallback, handed to each RtpAudioClient.
	 * It calls onSessionError with false so the error listener can tell the two sides apart.
	 */
	SessionEventListener clientErrorCallback = new SessionEventListener() {
		@Override
		public void onProfileEvent(int state, int appId, int profileId) {
			Log.d(logTag, "Notify error called client" + state);
			if (statusListener != null) {
				statusListener.onStateChanged(state, appId, profileId);
			}

			if (errorListener != null) {
				errorListener.onSessionError(state, appId, false);
			}
		}
	};

	/**
	 * Only the tables, the status and the error listener are set here. The context and the status
	 * listener must be set through their setters before launching, and audioList stays null until
	 * getAudioList runs.
	 */
	public RtpManager(ErrorListener errorListener) {
		rtpServers = new Hashtable<Integer, RtpAudioStreamer>();
		rtpClients = new Hashtable<Integer, RtpAudioClient>();
		status = new StreamStatus();
		this.errorListener = errorListener;

		serverSockets = new Hashtable<Integer, UdpSocket>();
		clientSockets = new Hashtable<Integer, UdpSocket>();

	}

	// The socket is always created on the MirrorLink interface; serviceName is not used
	private UdpSocket createSocket(final PortRange pr, String serviceName) {
		// The result is null if the constructor throws or bind() fails. A socket that fails to
		// bind is closed before returning, so it does not keep its port.
		String serviceNameAudio = MirrorLinkServer2.getNetworkInterface();
		UdpSocket udpSocket = null;
		try {
			UdpSocket socket = new UdpSocket(pr, serviceNameAudio);
			if (false == socket.bind()) {
				socket.close();
				socket = null;
			} else {
				udpSocket = socket;
			}
		} catch (MlsException e) {
			e.printStackTrace();

		} catch (SocketException e) {
			e.printStackTrace();
		}
		return udpSocket;
	}

	private String buildRtpUri(UdpSocket socket) {
		URI uri = null;
		try {
			uri = new URI("RTP", null, socket.getLocalAddress(), socket.getLocalPort(), null, null, null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (MlsException e) {
			e.printStackTrace();
			return null;
		}
		return uri.toString();
	}

	private URI initRtpClientUri(RtpAudioClient rtpAudioClient, int profileId, UdpSocket udpSocket) {
		URI uri = null;
		// Nothing is initialised unless the streamer exists, the profile ID is not -1 and a socket
		// is supplied. Otherwise the result is null.
		if (null != rtpAudioClient && -1 != profileId && udpSocket != null) {
			uri = rtpAudioClient.initializeRtpAudioClient(udpSocket);
			if (null == uri) {
				Log.e(logTag, "getRtpClientUri uri null, initialize rtp client Failed");
			} else {
				// Status is changed only after a successful initialisation. Payload type "99"
				// matches the format that populateClientEntry advertises.
				status.clientState = 2;
				status.clockRate = 4800;
				status.payloadType = "99";
				if (statusListener != null) {
					statusListener.onSessionInfo(status);

				}
			}
		} else {
			Log.e(logTag, "Invalid ProfileId/ RtpAudioClient is NULL");
		}
		return uri;
	}

	private URI initRtpServerUri(RtpAudioStreamer rtpAudioServer, AudioSessionInfo audioSessionInfo, int profileId, UdpSocket udpSocket) {
		URI uri = null;

		if (null != rtpAudioServer && -1 != profileId && udpSocket != null) {
			uri = rtpAudioServer.initializeAudioServer(audioSessionInfo, udpSocket);
			if (null == uri) {
				Log.e(logTag, "getRtpServerUri server uri null, initialize rtp server Failed");
			} else {
				// Only serverState changes here. The clock rate and payload type in the shared
				// status are left as the client path last set them.
				status.serverState = 2;
				if (statusListener != null) {
					statusListener.onSessionInfo(status);
				}
			}
		} else {
			Log.e(logTag, "Invaid ProfileID/ RtpAudioServer is NULL");

		}
		return uri;
	}

	private void populateServerEntry(final Application item, int streamId) {
		SessionInfo sessionInfo = new SessionInfo();
		TimestampedStatus mlsStatus = new TimestampedStatus();
		ProtocolInfo protocolInfo = new ProtocolInfo();

		// Only stream ID 100 fills the entry. Any other value returns with the item untouched.
		if (100 == streamId) {
			mlsStatus.setTimestamp(Application.combine(61440, 1));
			mlsStatus.setStatus(128);
			protocolInfo.setProtocolId("RTP");
			protocolInfo.setFormat("99");
			protocolInfo.setDirection("out");
			sessionInfo.setSessionName("application");
			sessionInfo.setStartTime((long) 2);
			sessionInfo.setPriority(128);

			String sessionId = RtpAudioStreamer.class.getName() + "application";
			item.setEnabled(true);
			item.setKey(RtpAudioStreamer.class.getName());
			// The reserved value is the hash of the class name joined with "application", so it
			// stays the same on every run.
			item.setReserved(sessionId.hashCode());
			item.setPackageName("RTPServer");
			item.setDetails(sessionInfo);
			item.setSettings(protocolInfo);
			item.setConfig(mlsStatus);
			item.setLocation("free");

		}

	}

	private void populateClientEntry(final Application item, int streamId) {
		SessionInfo sessionInfo = new SessionInfo();
		TimestampedStatus mlsStatus = new TimestampedStatus();
		ProtocolInfo protocolInfo = new ProtocolInfo();

		// Only stream ID 200 fills the entry. The session name "phone" is what createRtpClient
		// matches on.
		if (200 == streamId) {
			mlsStatus.setTimestamp(Application.combine(61440, 2));
			mlsStatus.setStatus(128);
			protocolInfo.setProtocolId("RTP");
			protocolInfo.setFormat("99");
			protocolInfo.setDirection("in");
			protocolInfo.setAudioIpl(340);
			protocolInfo.setAudioMpl(3600);
			sessionInfo.setSessionName("phone");
			sessionInfo.setStartTime((long) 16);
			sessionInfo.setPriority(128);

			String sessionId = RtpAudioClient.class.getName() + "application";
			item.setEnabled(true);
			item.setKey(RtpAudioClient.class.getName());
			item.setReserved(sessionId.hashCode());
			item.setPackageName("RTP Client for Voice");
			item.setDetails(sessionInfo);
			item.setConfig(mlsStatus);
			item.setSettings(protocolInfo);
			item.setLocation("free");

		}
	}

	/**
	 * Steps, in order: find the audio-list entry for appId, and continue only if its session name
	 * is "application". Next, reuse the socket under subId or bind a new one. If a streamer is
	 * already registered there, return its URI and discard the new streamer. Otherwise initialise
	 * the new streamer and register it.
	 */
	private URI createRtpServer(int appId, int subId, AudioSessionInfo audioSessionInfo) {
		boolean socketFlag = false;
		if (null != audioList) {

			RtpAudioStreamer rtpAudioServer = null;

			for (int i = 0; i < audioList.size(); i++) {

				Application app = audioList.get(i);

				if (app.getId() == appId) {

					// The first entry with a matching ID decides the result. A matching "phone"
					// entry ends the search without a server, because of the break in the other
					// branch.
					String name = app.getDetails().getSessionName();
					if (name.equals("application")) {
						rtpAudioServer = new RtpAudioStreamer(100, appId, subId, serverErrorCallback, context);
						break;
					} else if (name.equals("phone")) {
						// no server for the phone entry
					}
				}
			}

			if (null != rtpAudioServer) {

				UdpSocket udpSocket = null;

				// A socket bound earlier by getRtpServerUris under the same key is reused, so the
				// URI already handed out stays valid.
				if (!serverSockets.containsKey(subId)) {

					Log.d(logTag, "Rtp Server : Datagram Socket Created");
					udpSocket = createSocket(PortRange.RTPS, "ncm0");

					if (udpSocket == null) {
						return null;
					}
					socketFlag = true;
				} else {
					Log.d(logTag, "Rtp Server : Datagram Socket Fetched");
					udpSocket = serverSockets.get(subId);

					if (rtpServers.containsKey(subId)) {

						RtpAudioStreamer rtpserver = rtpServers.get(subId);
						return rtpserver.getServerUri();
					}

				}

				URI uri = initRtpServerUri(rtpAudioServer, audioSessionInfo, subId, udpSocket);

				if (null == uri) {

					// Only a socket bound in this call is closed on failure. A socket taken from
					// the table stays open and stays registered.
					if (socketFlag) {
						try {
							udpSocket.close();
						} catch (MlsException e) {

							e.printStackTrace();
						}
					}
					return uri;
				}

				// The streamer is registered only after initialisation succeeds, so a failed
				// attempt leaves no entry that a launch could find later.
				rtpServers.put(subId, rtpAudioServer);

				if (socketFlag) {
					serverSockets.put(subId, udpSocket);
				}

				return uri;

			} else {

				return null;
			}
		} else {
			Log.e(logTag, "CreateRtpServer null == mAudiolist ");
			return null;
		}

	}

	private URI createRtpClient(int appId, int profileId) {
		boolean socketFlag = false;
		URI uri = null;
		UdpSocket udpSocket = null;
		if ((null != audioList) && (null != rtpClients)) {
			RtpAudioClient rtpAudioClient = null;
			// There is no break in this loop, so if several entries share appId, the last "phone"
			// entry decides the client.
			for (int i = 0; i < audioList.size(); i++) {

				Application app = audioList.get(i);

				if (app.getId() == appId) {

					String name = app.getDetails().getSessionName();
					if (name.equals("application")) {
						// no client for the application entry
					} else if (name.equals("phone")) {
						rtpAudioClient = new RtpAudioClient(201, appId, profileId, clientErrorCallback, context);
					}
				}
			}
			if (null != rtpAudioClient) {

				if (!clientSockets.containsKey(profileId)) {
					Log.d(logTag, "Rtp Client : Datagram Socket Created");
					udpSocket = createSocket(PortRange.RTPC, "ncm0");
					if (udpSocket == null) {
						return uri;
					}
					socketFlag = true;
				} else {
					Log.d(logTag, "Rtp Client : Datagram Socket Fetched");
					udpSocket = clientSockets.get(profileId);
					// If a client already exists for this profile, its URI is returned and the
					// client built above is discarded without being initialised.
					if (rtpClients.containsKey(profileId)) {
						RtpAudioClient rtpaudioclient = rtpClients.get(profileId);
						uri = rtpaudioclient.getClientUri();
						return uri;
					}

				}

				uri = initRtpClientUri(rtpAudioClient, profileId, udpSocket);

				if (null == uri) {

					if (socketFlag) {
						try {
							udpSocket.close();
						} catch (MlsException e) {
							e.printStackTrace();
						}
					}
					return uri;
				}

				// Client and socket are recorded only on success. A newly bound socket that failed
				// to initialise was already closed above.
				rtpClients.put(profileId, rtpAudioClient);

				if (socketFlag) {
					clientSockets.put(profileId, udpSocket);
				}

			}

		} else {
			Log.e(logTag, "CreateRtpClient null ==mAudiolist || null == mRtpClientList");
		}
		return uri;

	}

	/**
	 * Flow: if the table is empty, create a client, then look it up by profileId. Example: with an
	 * empty table and profile 0, createRtpClient registers the client under 0, and the lookup
	 * returns its getClientUri() after checking appId. If the table already holds a client under
	 * profile 0 and profile 1 is requested, the lookup misses, so the last branch creates a second
	 * client.
	 */
	public URI launchRtpClient(int appId, int profileId) {
		URI clientUri = null;
		if ((0 != appId) && (-1 != profileId) && (null != rtpClients)) {
			if (rtpClients.size() == 0) {
				clientUri = createRtpClient(appId, profileId);
				if (null == clientUri) {
					Log.e(logTag, "launchRtpClient serverUri = null");
					return clientUri;
				}
			}
			RtpAudioClient rtpAudioClient = rtpClients.get(profileId);
			if ((null != rtpAudioClient)) {
				// An existing client for this profile that belongs to another application produces
				// null. The existing client is not replaced.
				if (rtpAudioClient.getAppId() != appId) {
					Log.e(logTag, "launchRtpClient appId not matching");
					clientUri = null;
				} else {
					Log.d(logTag, "launchRtpClient returning existing server Uri,already running");
					clientUri = rtpAudioClient.getClientUri();
				}
			} else {
				// This size check skips a second create attempt in the case where the table was
				// empty and the creation above did not register anything.
				if (rtpClients.size() > 0) {
					clientUri = createRtpClient(appId, profileId);

					if (null == clientUri) {
						Log.e(logTag, "launchRtpClient serverUri = null");
					}
				}
			}
		} else {
			Log.e(logTag, "launchRtpClient 0 == appId || -1 == profId");
		}
		return clientUri;
	}

	/**
	 * This mirrors launchRtpClient for the server side. An empty table triggers creation followed
	 * by a lookup, and an existing entry is returned only when its application ID matches. A miss
	 * with a non-empty table creates another server under the new profile ID.
	 */
	public URI launchRtpServer(int appId, int profileId, AudioSessionInfo audioSessionInfo) {
		URI serverUri = null;
		if ((0 != appId) && (-1 != profileId) && (null != rtpServers)) {
			if (rtpServers.size() == 0) {
				serverUri = createRtpServer(appId, profileId, audioSessionInfo);
				if (null == serverUri) {
					Log.e(logTag, "launchRtpServer serverUri = null");
					return serverUri;
				}
			}
			RtpAudioStreamer rtpAudioStreamer = rtpServers.get(profileId);
			if ((null != rtpAudioStreamer)) {
				if (rtpAudioStreamer.getApplicationId() != appId) {
					Log.e(logTag, "launchRtpServer appId not matching");
					serverUri = null;
				} else {
					Log.d(logTag, "launchRtpServer returning existing server Uri,already running");
					serverUri = rtpAudioStreamer.getServerUri();
				}
			} else {
				if (rtpServers.size() > 0) {
					serverUri = createRtpServer(appId, profileId, audioSessionInfo);

					if (null == serverUri) {
						Log.e(logTag, "launchRtpServer serverUri = null CreateRtpServer failed");
					}
				}
			}
		} else {
			Log.e(logTag, "launchRtpServer 0 == appId || -1 == profId");
		}

		return serverUri;
	}

	public List<String> getRtpServerUris() {

		List<String> rtpServerUris = new ArrayList<String>();
		// The loop covers only subId 0, so the returned list holds at most one URI.
		final int ID_BASE = 0;
		final int ID_TEST = ID_BASE + 1;

		for (int subId = ID_BASE; subId < ID_TEST; subId++) {

			if (!serverSockets.containsKey(subId)) {
				Log.d(logTag, "Creating Datagram Socket");
				// The new socket is stored under key 0 so that a later createRtpServer with sub ID
				// 0 picks it up instead of binding another port.
				UdpSocket udpSocket = createSocket(PortRange.RTPS, "ncm0");

				if (udpSocket == null) {
					Log.d(logTag, "Couldn't create Datagram SocketSocket");
					return null;
				}

				String rtpServerUri = buildRtpUri(udpSocket);

				if (null == rtpServerUri) {
					Log.d(logTag, "Couldn't create URI");
					return null;
				}

				rtpServerUris.add(rtpServerUri);
				serverSockets.put(subId, udpSocket);

			} else {
				Log.d(logTag, "Fetching Datagram Socket from Table");
				UdpSocket udpSocket = serverSockets.get(subId);
				String rtpServerUri = buildRtpUri(udpSocket);
				if (null == rtpServerUri) {
					Log.d(logTag, "Couldn't create URI");
					return null;
				}
				rtpServerUris.add(rtpServerUri);

			}
		}

		return rtpServerUris;
	}

	/**
	 * The device state and mode are forwarded unchanged to every registered client. With no
	 * clients this does nothing.
	 */
	public void notifyDeviceStatus(byte devState, byte devMode) {
		if (null != rtpClients) {
			Enumeration<RtpAudioClient> audioClients = rtpClients.elements();
			while (audioClients.hasMoreElements()) {
				RtpAudioClient rtpClient = audioClients.nextElement();
				rtpClient.onDeviceStatusChange(devState, devMode);
			}
		}
	}

	/**
	 * The argument is used as the table key, the same key the launch methods store under. Entries
	 * are removed only if the stop call reports success. Unlike the terminate methods, the shared
	 * status is not updated and no listener is notified.
	 */
	public void stopRtpSession(int appId, boolean isServer) {

		if (isServer) {
			RtpAudioStreamer server = rtpServers.get(appId);
			if (null != server) {
				if (server.stopRtpSession()) {
					rtpServers.remove(appId);
					// The socket is removed from the table here but not closed.
					serverSockets.remove(appId);
				}
			} else {

				Log.d(logTag, "No matching server for requested profile id");
			}
		} else {
			RtpAudioClient client = rtpClients.get(appId);
			if (null != client) {
				if (client.stopRtpAudioClient()) {
					rtpClients.remove(appId);
					clientSockets.remove(appId);
				}

			} else {
				Log.d(logTag, "No matching client for requested profile id");
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setStatusListener(AudioCallback statusListener) {
		this.statusListener = statusListener;
	}

	public void updateRtpServers(boolean start, int appId, int[] streamIds) {
		// Application ID 0 and a null stream array are ignored before any server is touched.
		if (0 == appId || null == streamIds) {
			return;
		}

		if (null != rtpServers && 0 != rtpServers.size()) {
			Enumeration<RtpAudioStreamer> rtpServerList = rtpServers.elements();
			while (rtpServerList.hasMoreElements()) {
				RtpAudioStreamer rtpServer = rtpServerList.nextElement();
				// Every registered server gets the same start flag, application ID and stream IDs,
				// whatever profile it was launched for.
				rtpServer.setContextInfo(start, appId, streamIds);
			}
		} else {
			Log.d(logTag, "mRtpServerList is empty");
		}
	}

	public boolean hasServer(int appId) {
		// This also returns true once release has set the table to null.
		return (null == rtpServers || null != rtpServers.get(appId));

	}

	public List<String> getRtpClientUris() {

		List<String> rtpClientUris = new ArrayList<String>();

		final int ID_BASE = 0;
		final int ID_TEST = ID_BASE + 1;

		for (int subId = ID_BASE; subId < ID_TEST; subId++) {

			// This is the client-side twin of getRtpServerUris. It binds in the client port range
			// under key 0, and createRtpClient reuses that socket for profile 0.
			if (!clientSockets.containsKey(subId)) {
				Log.d(logTag, "Creating Datagram Socket");
				UdpSocket udpSocket = createSocket(PortRange.RTPC, "ncm0");

				if (udpSocket == null) {
					Log.d(logTag, "Couldn't create Datagram SocketSocket");
					return null;
				}

				String rtpClientUri = buildRtpUri(udpSocket);
				if (null == rtpClientUri) {
					Log.d(logTag, "Couldn't create URI");
					return null;
				}

				rtpClientUris.add(rtpClientUri);
				clientSockets.put(subId, udpSocket);

			} else {
				Log.d(logTag, "Fetching Datagram Socket from Table");
				UdpSocket udpSocket = clientSockets.get(subId);
				String rtpClientUri = buildRtpUri(udpSocket);
				if (null == rtpClientUri) {
					Log.d(logTag, "Couldn't create URI");
					return null;
				}
				rtpClientUris.add(rtpClientUri);

			}
		}

		return rtpClientUris;
	}

	public boolean applyServerControl(int appId, int controlCode) {

		boolean result = false;
		// The result is true when at least one server exists, because each server receives
		// blockAudio. The outcome of blockAudio itself is not reflected.
		if (null != rtpServers && !rtpServers.isEmpty()) {
			Enumeration<RtpAudioStreamer> rtpAudioServers = rtpServers.elements();
			while (rtpAudioServers.hasMoreElements()) {
				RtpAudioStreamer rtpAudioServer = rtpAudioServers.nextElement();
				rtpAudioServer.blockAudio(appId, controlCode);
				result = true;
			}
		}
		return result;
	}

	/**
	 * The list is built only once: the server entry first, then the client entry. Later calls
	 * return the same list, so changes made by callers are seen by the create methods.
	 */
	public List<Application> getAudioList() {
		if (null == audioList) {
			audioList = new ArrayList<Application>();
			Application item1 = new Application();
			Application item2 = new Application();

			populateServerEntry(item1, 100);
			populateClientEntry(item2, 200);
			audioList.add(item1);
			audioList.add(item2);
			Log.d(logTag, "RTP Server and RTP Client added");
			return audioList;
		} else {
			Log.d(logTag, "RTP Server and RTP Client already added");
			return audioList;
		}
	}

	public boolean terminateRtpServer(int appId, int profileId) {
		boolean result = false;
		if ((0 != appId) && (-1 != profileId)) {
			RtpAudioStreamer rtpAudioStreamer = rtpServers.get(profileId);
			if (null == rtpAudioStreamer) {
				Log.e(logTag, "RTP server doesn't exist for the profile ID=" + profileId);
			} else {
				// A server launched by another application is left running, and the result stays
				// false.
				if (rtpAudioStreamer.getApplicationId() != appId) {
					Log.e(logTag, "terminateRtpServer appId not matching");
				} else {
					result = rtpAudioStreamer.stopRtpSession();
					if (result == false) {
						Log.e(logTag, "terminateRtpServer failed  because of stopRtpSession");
					}
					// The state is reset and the tables are cleared even when stopRtpSession
					// fails. So the returned flag is the only sign that the stop did not succeed.
					status.serverState = 0;
					if (statusListener != null) {
						statusListener.onSessionInfo(status);
					}
					// The socket entry is removed without being closed.
					rtpServers.remove(profileId); // Removing Reference from List
													// after releasing server
					serverSockets.remove(profileId);
				}
			}
		} else {
			Log.e(logTag, "terminateRtpServer failed invalid appid or profile id ");
		}

		return result;
	}

	public StreamStatus getStatus() {
		return status;
	}

	public boolean terminateRtpClient(int appId, int profileId) {
		boolean result = false;
		if ((0 != appId) && (-1 != profileId)) {
			// This works like terminateRtpServer for the client side: the profile ID must map to a
			// client owned by appId. After that the client is dropped and clientState is reset,
			// whatever the stop result.
			RtpAudioClient rtpAudioClient = rtpClients.get(profileId);
			if (null == rtpAudioClient) {
				Log.e(logTag, "RTP client doesn't exist for the profile ID=" + profileId);
			} else {
				if (rtpAudioClient.getAppId() != appId) {
					Log.e(logTag, "terminateRtpClient appId not matching appid = " + appId);
				} else {
					result = rtpAudioClient.stopRtpAudioClient();
					if (result == false) {
						Log.e(logTag, "terminateRtpClient failed  because of stopRtpAudioClient");
					}
					status.clientState = 0;
					if (statusListener != null) {
						statusListener.onSessionInfo(status);
					}
					rtpClients.remove(profileId); // Removing Reference from List
													// after releasing client
					clientSockets.remove(profileId);
				}

			}
		} else {
			Log.e(logTag, "terminateRtpClient failed invalid appid or profile id");

		}

		return result;
	}

	/**
	 * Stops every stream and empties the server, client and socket tables, so later launch calls
	 * create new entries.
	 */
	public void stopAllSessions() {
		// The stop results are ignored. The sockets are removed from the tables without being
		// closed, and release is the method that closes them.
		if (null != rtpServers) {
			Enumeration<RtpAudioStreamer> rtpAudioServers = rtpServers.elements();
			while (rtpAudioServers.hasMoreElements()) {
				RtpAudioStreamer rtpAudioServer = rtpAudioServers.nextElement();
				rtpAudioServer.stopRtpSession();
			}

			rtpServers.clear();
			serverSockets.clear();
		}

		if (null != rtpClients) {
			Enumeration<RtpAudioClient> rtpAudioClients = rtpClients.elements();
			while (rtpAudioClients.hasMoreElements()) {
				RtpAudioClient rtpAudioClient = rtpAudioClients.nextElement();
				rtpAudioClient.stopRtpAudioClient();
			}

			rtpClients.clear();
			clientSockets.clear();
		}
	}

	/**
	 * This drops every piece of state. Streamers are stopped before their sockets are closed, and
	 * afterwards the tables, the status and the listeners are null.
	 */
	public void release() {
		status = null;

		if (null != audioList) {
			audioList.clear();
			audioList = null;
		}

		this.statusListener = null;

		if (null != rtpServers) {
			for (RtpAudioStreamer rtpAudioServer : rtpServers.values()) {
				rtpAudioServer.stopRtpSession();
			}
			rtpServers.clear();
			rtpServers = null;
		}

		if (null != rtpClients) {
			for (RtpAudioClient rtpAudioClient : rtpClients.values()) {
				rtpAudioClient.stopRtpAudioClient();
			}
			rtpClients.clear();
			rtpClients = null;
		}

		this.errorListener = null;

		if (null != serverSockets) {
			// All sockets still in the table are closed before the table is cleared. That includes
			// sockets bound by the getRtp...Uris methods that never got a streamer.
			closeSockets(serverSockets);
			serverSockets.clear();
			serverSockets = null;
		}

		if (null != clientSockets) {
			closeSockets(clientSockets);
			clientSockets.clear();
			clientSockets = null;
		}
	}

	/**
	 * Each close failure is caught on its own, so one failing socket does not stop the remaining
	 * ones from closing.
	 */
	private void closeSockets(Hashtable<Integer, UdpSocket> sockets) {
		for (UdpSocket socket : sockets.values()) {
			try {
				socket.close();
			} catch (MlsException e) {
				e.printStackTrace();
			}
		}
	}
}
