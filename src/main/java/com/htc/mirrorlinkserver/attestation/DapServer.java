package com.htc.mirrorlinkserver.attestation;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.htc.mirrorlinkserver.MirrorLinkServer2;
import com.htc.mirrorlinkserver.attestation.AttestationTypes.AttestationResult;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.MlsSocket;
import com.htc.mirrorlinkserver.net.PortRange;
import com.htc.mirrorlinkserver.net.TcpServerSocket;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * DapServer waits for the MirrorLink client to start the attestation procedure
 * 
 */
public class DapServer {

	private final String				logTag					= "[MirrorLinkServer]" + DapServer.class.getSimpleName();
	private Thread						thread					= null;
	private String						serverUri				= null;
	/**
	 * Set true by the worker thread and cleared by terminateApplication and release. The loop
	 * checks it only between reads, so a blocked read ends only when the client socket is closed.
	 */
	private boolean						running					= false;
	private ApplicationCallback			listener				= null;
	private String						lastRequest				= null;
	private Context						context					= null;
	private TcpServerSocket				serverSocket			= null;
	private MlsSocket					clientSocket			= null;
	private AttestationRequest			attestationRequest		= null;
	private int							profileId				= -1;

	/** This routine receives client connection and process
	 * 
	 */
	private Runnable clientLoop = new Runnable() {

		// Serves a single client connection: after one accept it loops read, parse, attest and
		// reply until the peer closes, parsing fails or no reply XML can be built. It then closes
		// its sockets and notifies the listener.
		@Override
		public void run() {

			running = true;
			Log.e(logTag, "DapServer Started..");

			try {

				Log.d(logTag, "Waiting for connection from Mirrorlink Client");
				// Accept the client socket connection from Mirrorlink Client
				clientSocket = serverSocket.accept();
				
				if (clientSocket != null) {

					Log.d(logTag, "Connection Established with Client::" + clientSocket.getPort());

					while (running) {

						Log.d(logTag, "Waiting for input from Mirrorlink Client");
						// Read incoming Attestation request from the
						// Mirrorlink Client
						byte[] buffer = new byte[1024];
						// One read is taken as one whole request of at most 1024 bytes.
						int readCount = clientSocket.read(buffer);

						// A negative count means the peer closed the stream. A count of 0 yields
						// an empty request string.
						if (readCount < 0) {
							Log.e(logTag, "Client Socket is Closed");
							break;
						}

						lastRequest = new String(buffer, 0, readCount);
						Log.d(logTag, "Processing the attestation request::" + lastRequest);

						// Parsing fills the shared attestationRequest in place. The same object is
						// reused for every request and is read by getEncodedRequest.
						boolean parseResult = new AttestationRequestParser().parse(lastRequest.getBytes(),
								attestationRequest);

						if (!parseResult) {
							Log.e(logTag, "Error in parsing attestation request");
							break;
						}

						// After the XML Parsing DAP Server is expected to
						// perform the Attestation procedure as per the
						// specification.

						AttestationResponse response = new AttestationResponse();
						Attester attester = new Attester(listener, response, attestationRequest);
						AttestationResult statusCode = attester.attest(context, profileId);

						// An error reply carries the enum ordinal as its result code, so the order
						// of the AttestationResult constants is part of what the client receives.
						if (statusCode != AttestationResult.SUCCESSFUL_ATTESTATION) {

							Log.e(logTag, "Error occured in Attestation, Code::" + statusCode.toString());
							// set the error details as this is going to be an
							// error xml
							response.setMajorVersion(attestationRequest.getMajorVersion());
							response.setMinorVersion(attestationRequest.getMinorVersion());
							response.setResult(statusCode.ordinal());
						}

						// Generate the attestation response
						Log.d(logTag, "Generating AttestationResponse");

						AttestationResponseWriter writer = new AttestationResponseWriter();
						String strResponse = writer.buildXml(response);

						// A null XML ends the session without sending any reply.
						if (strResponse == null) {
							Log.e(logTag, "Error in building response xml");
							break;
						}

						Log.d(logTag, "ResponseXml :: " + strResponse);
						Log.d(logTag, "Sending AttestationResponse to Mirrorlink Client");
						// Write the response to the Mirrorlink Client
						clientSocket.write(strResponse.getBytes(), 0, strResponse.getBytes().length);
					}

				} else {
					Log.e(logTag, "Client Socket is NULL");
				}

			} catch (SocketException exception) {
				Log.e(logTag, "Socket Exception");
				exception.printStackTrace();

			} catch (IOException exception) {
				Log.e(logTag, "IO Exception");
				exception.printStackTrace();

			} catch (MlsException exception) {
				Log.e(logTag, "MirrorLinkServer Exception");
				exception.printStackTrace();

			}

			Log.d(logTag, "Socket thread closed");

			// Reached after the loop ends or after any of the caught exceptions.
			if (clientSocket != null) {

				try {
					clientSocket.close();
				} catch (IOException exception) {

					Log.e(logTag, "Error in Closing Client Socket::DapServer::Run()::"
							+ exception.getLocalizedMessage());
					exception.printStackTrace();
				}

				clientSocket = null;

			}

			// Cleared so that the next launchApplication does not call terminateApplication first.
			serverUri = null;

			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}

			Log.e(logTag, "Thread Exited Successfully");

			// Called on the worker thread, after the client socket is closed.
			if (listener != null) {
				listener.onServerStopped(profileId);
			}

		}
	};

	private DapServer() {
	}

	/** DapServer constructor
	 */
	public DapServer(ApplicationCallback listener, Context context) {
		this.listener = listener;
		this.context = context;

		// Created once here and refilled by every parse. release sets it to null.
		attestationRequest = new AttestationRequest();
	}

	/** Start waiting for the Mirrorlink Client to connect
	 */
	private void startServerThread() {

		Log.e(logTag, "Dap Server Started");
		thread = null;
		// Each launch gets a new thread running the same clientLoop.
		thread = new Thread(clientLoop);
		thread.start();
	}

	private URI bindServerUri() throws MlsException, SocketException {

		serverSocket = new TcpServerSocket(PortRange.DAP, MirrorLinkServer2.getNetworkInterface());

		if (serverSocket == null) {
			Log.e(logTag, "Server socket is NULL");
			return null;
		}

		// On bind failure the socket is dropped, so terminateApplication and release skip closing
		// it.
		if (!serverSocket.bind()) {
			Log.e(logTag, "Server Socket bind failure");
			serverSocket = null;
			return null;
		}

		URI serverUri = null;
		String ipAddress = serverSocket.getHostAddress();
		int portNumber = serverSocket.getLocalPort();

		Log.e(logTag, "IpAddress::" + ipAddress + " Port No::" + portNumber);

		try {
			serverUri = new URI("DAP", null, ipAddress, portNumber, null, null, null);

		} catch (URISyntaxException exception) {
			// The bound socket is closed so it does not stay open without a URI.
			exception.printStackTrace();
			serverSocket.close();
			serverSocket = null;
			serverUri = null;

		}

		return serverUri;
	}

	/** Launch DAP Server
	 */
	public String launchApplication(int profileId) {
		
		// Also true after release, which sets both to null, so a released server cannot be
		// launched again.
		if (listener == null || context == null){
			Log.e(logTag, "Input Elements are NULL");
			return null;
		}
		
		// A running server is terminated under its own profile id before the new one is bound.
		if (serverUri != null)
			terminateApplication(this.profileId);

		String returnUri = null;

		// Stored before the worker starts, so onServerStopped reports this id.
		this.profileId = profileId;

		try {
			URI uri = bindServerUri();

			// Null on bind or URI failure. The method then returns null and no thread is started.
			if (uri != null) {
				// Server Socket Bind Successful!!! Proceed to wait for
				// connection from MirrorLink Client
				startServerThread();

				Log.e(logTag, "DapServer launched on Address::" + uri);
				

				serverUri = uri.toString();
				returnUri = serverUri;
			}
		}

		catch (SocketException exception) {
			Log.e(logTag, "Socket Exception in DapServer::LaunchApplication");
			exception.printStackTrace();

		} catch (MlsException exception) {
			Log.e(logTag, "MirrorLinkServer Exception in DapServer::LaunchApplication");
			exception.printStackTrace();
		}

		return returnUri;
	}

	/**
	 * Get list of application 
	 */
	public List<Application> getApplicationList() {

		List<Application> applications = new ArrayList<Application>();

		final Application app = new Application();
		final String packageName = DapServer.class.getPackage().getName();
		app.setEnabled(true);
		app.setKey(packageName);
		app.setReserved(packageName.hashCode());
		app.setPackageName("DAPServer");

		final TimestampedStatus status = new TimestampedStatus();
		app.setConfig(status);

		// Timestamp parts 60 * 1024 = 61440 and 1, the same as for the HSML entry.
		final int timeStampHigh = 60 * 1024;
		final int timeStampLow = 1;
		app.getConfig().setTimestamp(Application.combine(timeStampHigh, timeStampLow));

		ProtocolInfo settings = new ProtocolInfo();
		settings.setProtocolId("DAP");
		settings.setDirection("bi");
		app.setSettings(settings);
		applications.add(app);

		return applications;
	}

	
	/**
	 * Get the Base64-encoded nonce of the attestation request
	 */
	public String getEncodedRequest() {
		// Returns the nonce from the most recent parsed request. NO_WRAP keeps it on one line.
		// Returns null before any request arrives or after release.
		String encodedStr = null;

		if (attestationRequest == null) {
			Log.d(logTag, "Attestation request is NULL");
			return encodedStr;
		}

		byte[] nonce = attestationRequest.getNonce();
		if (nonce != null) {
			encodedStr = Base64.encodeToString(nonce, Base64.NO_WRAP);
		}

		return encodedStr;
	}

	/**
	 * Terminate the DAP server
	 */
	public boolean terminateApplication(int profileId) {

		// On a mismatch the server is left running and nothing is closed.
		if (profileId != this.profileId) {
			Log.e(logTag, "Mis-match in profileID while terminating application");
			return false;
		}

		running = false;

		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}

		if (clientSocket != null) {
			try {
				Log.e(logTag, "Closing Client Socket in DapServer::TerminateApplication");
				// Closing the client socket ends the worker's blocked read.
				clientSocket.close();
				
			} catch (IOException exception) {
				Log.e(logTag, "IO Exception in Closing the Client Socket in DapServer::TerminateApplication");
				exception.printStackTrace();
				// On failure, serverUri and profileId stay set.
				return false;
			}
			clientSocket = null;
		}

		// Closing the server socket ends an accept that no client answered. join waits for the
		// worker's cleanup and its onServerStopped call, so a stale worker cannot clear the state
		// of a server launched after this returns.
		try {
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

		serverUri = null;
		this.profileId = -1;

		return true;
	}
	
	/**
	 * Release the resources in DAP Server
	 */
	public void release(){
		
		// Same shutdown as terminateApplication, but it ignores profileId and errors and drops
		// every reference.
		running = false;

		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}

		if (clientSocket != null) {
			try {
				Log.e(logTag, "Closing Client Socket in DapServer::TerminateApplication");
				clientSocket.close();
				thread.join();
				
			} catch (IOException exception) {
				Log.e(logTag, "IO Exception in Closing the Client Socket in DapServer::TerminateApplication");
				exception.printStackTrace();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			clientSocket = null;
		}

		thread = null;
		serverUri = null;
		listener = null;
		lastRequest = null;
		context = null;
		attestationRequest = null;
		profileId = -1;
	
		
	}
}
