package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pixel format with the fields in wire order. It is sent to the client and checked against
 * PixelConfig when one is received.
 */
public class PixelFormat {
	
	private int mBitsPerPixel;
	private int mDepth;
	private boolean mBigEndianFlag;
	private boolean mTrueColorFlag;
	private int mRedMax;
	private int mGreenMax;
	private int mBlueMax;
	private int mRedShift;
	private int mGreenShift;
	private int mBlueShift;
	
	/**
	 * Copies the config's fields as they stand, which are zero unless configure() already ran. The
	 * byte order is always little-endian and true colour is always on.
	 */
	public PixelFormat(PixelConfig Pixel){
		this.mBitsPerPixel = Pixel.bitsPerPixel;
		this.mDepth = Pixel.depth;
		
		this.mBigEndianFlag = false;
		this.mTrueColorFlag = true;
		
		this.mRedMax = Pixel.redMax;
		this.mGreenMax = Pixel.greenMax;
		this.mBlueMax = Pixel.blueMax;
		
		this.mRedShift = Pixel.redShift;
		this.mGreenShift = Pixel.greenShift;
		this.mBlueShift = Pixel.blueShift;
	}
	
	/**
	 * Compares against every configured PixelConfig. The big-endian and true-colour flags are not
	 * part of the match.
	 */
	private boolean checkPixelFormat(){
		boolean retValue = false;
		PixelConfig [] pConfig = PixelConfig.values();
		for(PixelConfig config : pConfig){ 
			config.configure();
			if((config.bitsPerPixel == mBitsPerPixel) && (config.depth == mDepth) && 
					(config.redMax == mRedMax) && (config.greenMax == mGreenMax) && (config.blueMax == mBlueMax) &&
					(config.redShift == mRedShift) && (config.greenShift == mGreenShift) && 
					(config.blueShift == mBlueShift)){
				retValue = true;
				break;
			}
		}
		return retValue;
	}
	
	public int getBitsPerPixel(){
		return mBitsPerPixel;
	}
	
	/**
	 * Method to get blue color mask of server supported pixel format
	 * @return int Value
	 */
	public int getBlueMax(){
		return mBlueMax;
	}
	
	/**
	 * Getting Byte per pixel Value
	 * @return integer Value
	 */
	public int getBytesPerPixel(){
		// 32 bits gives 4 bytes and 16 bits gives 2.
		return mBitsPerPixel >> 3;
	}
	
	/**
	 * Getting Depth value of the server image
	 * @return int Value
	 */
	public int getDepth() {
		return mDepth;
	}

	/**
	 * Method to get Green color mask of server supported pixel format
	 * @return int Value
	 */
	public int getGreenMax(){
		return mGreenMax;
	}
	
	/**
	 * Method to get Red color mask of server supported pixel format
	 * @return int Value
	 */
	public int getRedMax(){
		return mRedMax;
	}
	
	
	/**
	 * Method to check if the big endian flag is set
	 * @return BigEndian Order
	 */
	public boolean isBigEndianSupported() {
		return mBigEndianFlag;
	}
	
	/**
	 * Method to parse Message to form the pixel format 
	 * @param Message
	 * @throws MlsException
	 * @throws IOException
	 */
	public void parseByteArray(byte[]Message) throws MlsException, IOException {

		// The input layout is 3 leading padding bytes, then 16 bytes of pixel format. The last 3
		// of those 16 are padding.
		byte[] pad = new byte[3];
		// Read data from the Client. Read Specific bits from client nerwork stream 
		ByteArrayInputStream byteIn = new ByteArrayInputStream(Message);

		DataInputStream dis = new DataInputStream(byteIn);
		dis.read(pad,0,pad.length);	/*Reading Padded Value*/
		// Reads past the end throw EOFException, but the padding reads do not throw on short
		// input.
		mBitsPerPixel = dis.readUnsignedByte();
		mDepth = dis.readUnsignedByte();
		mBigEndianFlag = dis.readBoolean();
		mTrueColorFlag = dis.readBoolean();
		mRedMax = dis.readUnsignedShort();
		mGreenMax = dis.readUnsignedShort();
		mBlueMax = dis.readUnsignedShort();
		mRedShift = dis.readUnsignedByte();
		mGreenShift = dis.readUnsignedByte();
		mBlueShift = dis.readUnsignedByte();
		dis.read(pad,0,pad.length);
		
		// The fields are already overwritten when this throws, so the object keeps the rejected
		// values.
		if(!checkPixelFormat()){
			throw new MlsException("PixelFormat not supported");
		}
	}

	/**
	 * Method to create complete Message to be communicated to Client
	 * @return Byte Array
	 * @throws IOException
	 */
	public byte[] toByteArray() throws IOException{
		// Write the pixel format followed by padding
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(byteout);
		byte[] pad;
		pad = new byte[3];
		// Writes 16 bytes, the same layout that parseByteArray reads after its first 3 padding
		// bytes.
		dout.writeByte(mBitsPerPixel);
		dout.writeByte(mDepth);
		dout.writeBoolean(mBigEndianFlag);
		dout.writeBoolean(mTrueColorFlag);
		dout.writeShort((short) mRedMax);
		dout.writeShort((short) mGreenMax);
		dout.writeShort((short) mBlueMax);
		dout.writeByte(mRedShift);
		dout.writeByte(mGreenShift);
		dout.writeByte(mBlueShift);
		dout.write(pad,0,pad.length);
		
		byte[] sndMsg = byteout.toByteArray();
		dout.close();
		byteout.close();
		
		return sndMsg;
	}
}
