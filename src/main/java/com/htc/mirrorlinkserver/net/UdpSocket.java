package com.htc.mirrorlinkserver.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Class representing a UDP/IP socket used for data communication over the channel.
 */

public class UdpSocket {
	private PortRange 	portRange;
	/**
	 * Result of the last bind attempt; bind returns it.
	 */
	private boolean 	bound;
	/**
	 * Stays null until bind succeeds, so every send or receive before that throws
	 * NullPointerException.
	 */
	private DatagramSocket	socket;
	private InetAddress address;
	/**
	 * 	Constructor for UdpSocket. It looks up the IPv4 address of the given
	 * 	network interface and keeps the range of ports available for the socket.
	 *
	 * 	@param portRange	The port range within which the UdpSocket has to
	 * 						be bounded
	 * 	@param interfaceName	The network interface on which the UdpSocket needs to be
	 * 							created
	 */
	public UdpSocket(PortRange portRange,String interfaceName) throws MlsException, SocketException {

		if(portRange == null || interfaceName == null)
			throw new MlsException("Illegal Argument");

		socket 			= 	null;
		this.portRange  	= 	portRange;
		bound			=	true;
		address 		= 	null;

		// Looks for the interface with this name and keeps its first IPv4 address. A matching
		// interface that is down throws at once, and one without an IPv4 address throws "No IPv4
		// Support".
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		while (interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			if( networkInterface.getName().equals(interfaceName) && networkInterface.isUp() ) {
				Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
				while (addressEnumerator.hasMoreElements()) {
					InetAddress inetAddress = addressEnumerator.nextElement();
					if (inetAddress instanceof Inet4Address) {
						Log.d("[MirrorLinkServer] MlsDatagramSocket","IPv4 Address found: "+ inetAddress);
						address = inetAddress;
						break;
					}
				}

				if(address == null) {
					throw new MlsException("No IPv4 Support");
				}
				Log.d("[MirrorLinkServer] MlsDatagramSocket",interfaceName+" is up : "+ address.getHostAddress());
				break;
			} else if( networkInterface.getName().equals(interfaceName) && !networkInterface.isUp() ) {
				throw new MlsException(interfaceName + " Interface is down");
			}
		}

		// Also reached when no interface has the given name.
		if(address == null) {
			throw new MlsException(interfaceName + " : Interface not found");
		}

	}

	/**
	 * 	Function used to receive data from the socket buffer. It returns
	 * 	the sender's socket address, in an encapsulation of <IPaddr, Port>
	 *
	 * 	@param 	receiveBuffer	buffer in which the received data is stored
	 * 	@param  length			The length of the maximum data that needs to
	 * 							be stored from the socket buffer. Should be
	 * 							less than the initialized buffer size
	 *
	 * 	@return InetSocketAddress	The socket address of the incoming message
	 */
	public InetSocketAddress receive(byte[] receiveBuffer, int length) throws IOException {

		// Blocks until a datagram arrives. Data beyond length is discarded.
		DatagramPacket dp = new DatagramPacket(receiveBuffer, length);
		socket.receive(dp);
		// Only the sender is returned, not the byte count; use receiveLength when the size
		// matters.
		return new InetSocketAddress(dp.getAddress().getHostAddress(), dp.getPort());
	}

	/**
	 * 	Function used to send over the socket
	 *
	 * 	@param 	sendBuffer		buffer given by the caller
	 * 	@param  length			The length of the data that needs to
	 * 							be sent.
	 * 	@param	peerIpAddress	The address of the socket end point
	 * 							to where the data has to be sent.
	 * 	@param  destPort		Port number at the other end of channel
	 *
	 */
	public void send(byte[] sendBuffer,int length,String peerIpAddress,int destPort) throws IOException {

		// getByName also accepts a host name, which may trigger a lookup.
		DatagramPacket dp = new DatagramPacket(sendBuffer,length,
				InetAddress.getByName(peerIpAddress),	destPort);

		socket.send(dp);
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

		// Only a range with equal start and end is rejected; every other range goes on to the port
		// search.
		if(portRange.endPort - portRange.startPort == 0) {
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

						// Binds to the interface's IPv4 address only, not to all local addresses.
						socket = new DatagramSocket(portRange.nextPort, address);
					} catch (SocketException e) {
						bound = false;
					}
					if(socket != null) {
						bound = true;
						Log.d("[MirrorLinkServer] MlsDatagramSocket", "Datagram Socket Initialized");
						break;
					}
					// Example with VNC (4001-4200): a failure at 4200 moves to 4201, which wraps
					// to 4001. The loop stops on returning to the starting port, so each port is
					// tried once. On success nextPort keeps the bound port.
					portRange.nextPort++;
					if(portRange.nextPort == portRange.endPort + 1) {
						Log.d("[MirrorLinkServer] MlsDatagramSocket", "Cycling");
						portRange.nextPort = portRange.startPort;
					}
				} while(start != portRange.nextPort);

				if(socket == null)
				{
					Log.d("[MirrorLinkServer] MlsDatagramSocket", "Error Cycle happened, hence breaking");
					bound = false;
				}
			}
		});
		bindThread.start();

		// The caller blocks until the bind thread ends, so bound is read only after the search
		// finishes. An interrupted wait reports failure.
		synchronized (bindThread) {
			try {
				bindThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				bound = false;
			}
		}

		return bound;
	}

	/**
	 * Like receive, but returns the number of bytes received instead of the sender.
	 */
	public int receiveLength(byte[] responseBuffer, int length) throws IOException {
		DatagramPacket dp = new DatagramPacket(responseBuffer, length);
		socket.receive(dp);
		return dp.getLength();
	}

	/**
	 * 	Function used close the connection of the socket
	 */
	public void close() throws MlsException{

		// Throws if bind never produced a socket.
		if(socket == null)
			throw new MlsException("Connection invalid");

		socket.close();
	}

	/**
	 * 	Function used provide the local port number of the socket.
	 *
	 *	@return int	Local port number
	 */
	public int getLocalPort() throws MlsException {
		if(socket == null) {
			throw new MlsException("Illegal Socket Connection");
		}
		return socket.getLocalPort();
	}

	/**
	 * 	Same as {@link #receive(byte[], int)}.
	 *
	 *	@return InetSocketAddress	The socket address of the incoming message
	 */
	public InetSocketAddress receiveFrom(byte[] rspBuffer, int length) throws IOException {
		return receive(rspBuffer, length);
	}
	/**
	 * 	Function used provide the local address on the server.
	 *
	 *	@return String	Local Address
	 */
	public String getLocalAddress() throws MlsException {
		// The address is fixed at construction, so this works even before bind.
		if(address == null) {
			throw new MlsException("Illegal Socket Connection");
		}
		return address.getHostAddress();
	}
}
