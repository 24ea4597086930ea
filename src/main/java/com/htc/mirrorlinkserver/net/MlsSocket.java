package com.htc.mirrorlinkserver.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 	<p> MlsSocket represents the socket. An end point
 * 	for the TCP connection over Inet address, wrapping
 * 	the data input and output streams of the connection.
 *
 */


public class MlsSocket {

	/**
	 * 	This is a handle to the Inet socket of the connection
	 */
	private Socket socket;				

	/**
	 * 	This is a handle to input stream from the peer
	 */
	private DataInputStream input;	

	/**
	 * 	This is a handle to output stream to the peer
	 */
	private DataOutputStream output;
	
	/**
	 * 	Protected constructor for MlsSocket. Controls the creation of 
	 * 	MlsSocket object.
	 */
	protected MlsSocket(Socket socket) throws MlsException, IOException {
		// Rejecting null here gives an MlsException instead of a NullPointerException from the
		// stream lookups below.
		if( socket == null )
		{
			throw new MlsException("Illegal Argument");
		}

		this.socket = socket;

		// Both streams are taken once here, and every read and write below goes through them.
		this.input = new DataInputStream(this.socket.getInputStream());
		this.output = new DataOutputStream(this.socket.getOutputStream());
		// Keep-alive lets the OS probe an idle connection so a vanished peer eventually shows up
		// as an I/O error.
		this.socket.setKeepAlive(true);
		this.socket.setReuseAddress(true);	
	}

	/**
	 * 	Used if the port number of the remote socket is needed.
	 * 
	 * @return	int	Port number of the remote peer
	 */
	public int getPort() throws MlsException  {
		if (socket == null)
			throw new MlsException("Illegal Socket Connection");

		return socket.getPort();
	}

	/**
	 * 	Reads from the socket into a given buffer. The method
	 * 	will block until data is available. 
	 * 
	 * @param 	reqBuffer byte[] Buffer to store the data
	 * 
	 * @return 	int	Number of bytes read. 
	 * 
	 */
	public final int read(byte[] reqBuffer) throws MlsException, IOException {
		
		if(this.input == null) {
			throw new MlsException("Input Stream Uninitialized");
		}
		// May fill only part of the buffer and returns -1 at end of stream. Use readFully when an
		// exact count is needed. Reads are not synchronized, so only one thread should read at a
		// time.
		return input.read(reqBuffer);
	}

	public final int readPartial(byte[] reqBuffer, int off, int len) throws MlsException, IOException {
		
		if(this.input == null) {
			throw new MlsException("Input Stream Uninitialized");
		}
		// Returns the count actually read, which can be less than len, or -1 at end of stream.
		return input.read(reqBuffer, off, len);
	}
	

	/**
	 * 	Writes an int to the output stream of the socket. 
	 * 
	 * @param 	value int Value to be written
	 * 
	 */
	public  final synchronized void writeInt(int value) throws MlsException, IOException {
		if(this.output == null) {
			throw new MlsException("Output Stream Uninitialized");
		}

		// Written big-endian as four bytes, e.g. 258 is sent as 00 00 01 02. Writers are
		// synchronized so concurrent writes do not interleave.
		output.writeInt(value);
	}

	/**
	 *	Writes the whole content of the given {@code ByteArrayOutputStream}
	 *	to this socket's {@code OutputStream}.
	 *	<p>
	 *	It does not care about the semantics of the given data.
	 *
	 * @param reply	the {@code ByteArrayOutputStream} to take from
	 */
	public synchronized void writeTo(ByteArrayOutputStream reply) throws IOException{
		// Sends the whole buffered content at once and does not reset reply.
		reply.writeTo(output);
	}

	/**
	 * 	Writes the given string as bytes to the output stream of the socket. 
	 * 
	 * @param 	sendBuffer String containing the data
	 * 
	 */
	public final synchronized void writeString(String sendBuffer) throws MlsException, IOException {
		if(this.output == null) {
			throw new MlsException("Output Stream Uninitialized");
		}

		// writeBytes keeps only the low eight bits of each char, so characters above 0xFF lose
		// their high byte.
		output.writeBytes(sendBuffer);
	}
	
	public final  byte readByte() throws MlsException, IOException{
		if(input == null ) {
			throw new MlsException("Input Stream Uninitialized");
		}
		
		// Throws EOFException at end of stream instead of returning -1.
		return this.input.readByte();
	}
	
	public final  void readFully(byte[] buffer) throws MlsException, IOException {
		if(input == null ) {
			throw new MlsException("Input Stream Uninitialized");
		}
		
		// Blocks until the buffer is completely filled, and throws EOFException if the stream ends
		// first.
		input.readFully(buffer);
	}
	
	public final  void readFullyRange(byte[] buffer, int off, int len) throws MlsException, IOException {
		if(input == null ) {
			throw new MlsException("Input Stream Uninitialized");
		}
		
		input.readFully(buffer, off, len);
	}
	
	public final  int readUnsignedByte() throws MlsException, IOException {
		if (input == null)
			throw new MlsException("Input Stream Uninitialized");
		
		// Result is in the range 0 to 255.
		return input.readUnsignedByte();
	}
	
	public synchronized void write(byte[] buffer, int off, int len) throws MlsException, IOException {
		if(output == null) {
			throw new MlsException("Output Stream Uninitialized");
		}
		
		this.output.write(buffer, off, len);
	}

	public final short readShort() throws MlsException, IOException {
		if (input == null)
			throw new MlsException("Input Stream Uninitialized");
		
		// Reads two bytes big-endian as a signed value, -32768 to 32767.
		return input.readShort();
	}
	
	public final int readUnsignedShort() throws MlsException, IOException {
		if (input == null)
			throw new MlsException("Input Stream Uninitialized");
		
		// Reads two bytes big-endian as 0 to 65535.
		return input.readUnsignedShort();
	}
	
	/**
	 * 	Reads an int from the socket. The method
	 * 	will block until enough data is available. 
	 * 
	 * @return 	int	The value read. 
	 * 
	 */
	public  final int readInt() throws MlsException, IOException {
		if (input == null)
			throw new MlsException("Input Stream Uninitialized");
		
		// Reads four bytes big-endian and throws EOFException if fewer arrive.
		return input.readInt();
	}

	/** 
	 * Closes and cleans this socket
	 */
	public void close() throws IOException
	{		
		//preventing NPE
		if(this.socket!=null && !this.socket.isClosed()) {
			// Closing the socket also closes both of its streams.
			this.socket.close();
		}
		if(this.output!=null) {
			this.output.close();
		}
		if(this.input!=null) {
			this.input.close();
		}
	}
	
	/**
	 * Throws instead of returning a value when there is no socket.
	 */
	public boolean isClosed() throws MlsException {
		if(socket==null) {
			throw new MlsException("Client Socket Uninitialized");
		}
		
		return this.socket.isClosed();
	}
}
