package com.htc.mirrorlinkserver.net;

import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

/**
 *	Encapsulation of a {@link ServerSocket}
 *	<p>
 *	May be initialized and then bound via
 *	{@link #bind()}.
 *	<p>
 *	Do not forget to close by using {@link #close()}.
 *
 */

public class TcpServerSocket {

	/**
	 *	The controlled {@link ServerSocket}
	 */
	private ServerSocket serverSocket;

	/**
	 *	On which address this socket should be bind to
	 */
	private InetAddress address;

	/**
	 *	Should be set to true after a successfull call to bind
	 */
	private boolean bound;

	/**
	 *	The Portrange in which this socket should be bound.
	 *
	 *	@see #bind()
	 */
	private PortRange portRange;

	/**
	 *	Initializes the Socket.
	 *	<p>
	 *	Does not bind the socket to an address.
	 *	Before using this Socket it should
	 *	be bound with {@link #bind()}
	 *
	 * @param range
	 * 				the port range in which the socket is bound
	 * @param interfaceName
	 * 				the network interface whose IPv4 address is used
	 *
	 */
	public TcpServerSocket(PortRange range, String interfaceName) throws MlsException, SocketException {

		if(range == null || interfaceName == null)
			throw new MlsException("Illegal Argument");

		address = null;
		// Same interface search as UdpSocket: the first IPv4 address of the named, up interface is
		// used. A down interface or one without IPv4 throws.
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		while (interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			if( networkInterface.getName().equals(interfaceName) && networkInterface.isUp() ) {
				Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
				while (addressEnumerator.hasMoreElements()) {
					InetAddress inetAddress = addressEnumerator.nextElement();
					if (inetAddress instanceof Inet4Address) {
						Log.d("[MirrorLinkServer] MlsServerSocket","IPv4 Address found: "+ inetAddress);
						address = inetAddress;
						break;
					}
				}

				if(address == null) {
					throw new MlsException("No IPv4 Support");
				}
				Log.d("[MirrorLinkServer] MlsServerSocket",interfaceName+" is up : "+ address.getHostAddress());
				break;
			} else if( networkInterface.getName().equals(interfaceName) && !networkInterface.isUp() ) {
				throw new MlsException(interfaceName + " Interface is down");
			}
		}

		// Also reached when no interface has the given name.
		if(address == null) {
			throw new MlsException(interfaceName + " Interface not found");
		}

		serverSocket = null;
		bound = false;
		this.portRange=range;

	}

	/**
	 *	Binds the socket to a free port of the port range, starting at the
	 *	range's next port and cycling through the range once.
	 *	<p>
	 *	The binding happens in a separate thread which is joined before returning.
	 *
	 * @return the success of binding
	 */
	public boolean bind() throws MlsException {

		// Only a range with equal start and end is rejected.
		if( portRange == null || portRange.endPort - portRange.startPort == 0) {
			throw (new MlsException("Illegal Protocol Set"));
		}
		else {
			bound = true;
		}

		Thread bindThread = new Thread(new Runnable() {
			@Override
			public void run() {
				//this is the port we start with and search with until we have cycled
				int start = portRange.nextPort;
				do {
					try {
						// Reset on every attempt so a failed constructor leaves null and the loop
						// moves to the next port.
						serverSocket = null;
						// Requests a backlog of one pending connection, bound to the interface's
						// IPv4 address only.
						serverSocket = new ServerSocket(portRange.nextPort, 1, address);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(serverSocket != null) {
						Log.d("[MirrorLinkServer] MlsServerSocket", "Server Socket Initialized");
						try {
							serverSocket.setReuseAddress(true);
						} catch(SocketException se){
							se.printStackTrace();
						}
						break;
					}

					Log.d("[MirrorLinkServer] MlsServerSocket", "Searching Free Port");
					// nextPort lives on the shared enum constant, so every socket using this range
					// continues the same search. After a success it stays at the bound port.
					portRange.nextPort = portRange.nextPort+1;
					if(portRange.nextPort == portRange.endPort + 1) {
						Log.d("[MirrorLinkServer] MlsServerSocket", "Cycling");
						portRange.nextPort=portRange.startPort;
					}
				}while(start != portRange.nextPort);

				if(serverSocket == null)
				{
					Log.d("[MirrorLinkServer] MlsServerSocket", "Error Recycle happened, hence breaking");
					bound = false;
				}

			}
		});
		bindThread.start();

		try {
			// The caller waits for the whole port search, and an interrupted wait reports failure.
			synchronized (bindThread) {
				bindThread.join();
				Log.d("[MirrorLinkServer] MlsServerSocket", "Bind Thread Joined");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			bound = false;
		}

		return bound;
	}

	/**
	 *	Convenience function
	 *
	 *	@return The host address of this socket
	 */
	public String getHostAddress() throws MlsException {
		if(address == null) {
			throw new MlsException("Illegal Socket Connection");
		}
		return address.getHostAddress();
	}

	/**
	 *	Convenience function
	 *	@return the Port this socket is bound to
	 */
	public int getLocalPort() throws MlsException {
		if(serverSocket == null) {
			throw new MlsException("Illegal Socket Connection");
		}
		return serverSocket.getLocalPort();
	}

	/**
	 *	Accept client requests to this server.
	 *
	 * @return a new {@link MlsSocket} from one incoming client request
	 */
	public MlsSocket accept() throws MlsException, IOException {
		// accept before a successful bind throws.
		if(serverSocket == null) {
			throw new MlsException("Illegal Socket Connection");
		}

		// Blocks until a client connects. Each connection gets its own MlsSocket.
		Socket clntSocket = serverSocket.accept();
		return new MlsSocket(clntSocket);
	}

	/**
	 *	Convenience function
	 *	closes serverSocket
	 */
	public void close() {
		// Repeated calls and calls before bind do nothing.
		if(serverSocket != null && !serverSocket.isClosed()) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
