/*
 * Keeps a lazily created singleton with a random 16-byte UUID, a protocol version and the client
 * screen size, and passes data to a USB projector driver through sysfs files. writeContextInfo
 * packs each AppRegion into a 28-byte big-endian record, writes them all to one file and keeps the
 * list in a static field, so updateContext can later resend the same regions with a new version.
 * setClientSize writes width and height to their own files and stores them for buildHeader, which
 * serializes them into a header ending with the length-prefixed UUID.
 */
package com.htc.mirrorlinkserver.hsml;

import android.util.Log;

import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class HsmlServer {

	public final static String		tag					= HsmlServer.class.getSimpleName();
	private static HsmlServer		instance			= null;

	private int						versionMajor		= 0;
	private int						versionMinor		= 0;
	private byte[]					uuid				= null;
    private short                   width               = 0;
    private short                   height              = 0;
	/**
	 * Stays null until writeContextInfo first runs, and until then updateContext does nothing.
	 */
	private static List<AppRegion>	contextEntries;

	private HsmlServer() {
	}

	public static HsmlServer getInstance() {
		if (instance == null) {
			Log.i(tag, "Create a new instance of HsmlServer class");
			instance = new HsmlServer();

			// The random UUID is stored most significant half first as exactly 16 bytes, which
			// buildHeader relies on.
			final UUID uuidObj = UUID.randomUUID();
			final ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
			bb.putLong(uuidObj.getMostSignificantBits());
			bb.putLong(uuidObj.getLeastSignificantBits());
			instance.uuid = bb.array();
		}

		return instance;
	}

	/**
	 * Update the context entries with a new protocol version.
	 */
	public static void updateContext(int major, int minor) {
		if (contextEntries != null) {
			for (AppRegion c : contextEntries) {
				// Each region gets its current major and minor version along with the new pair,
				// and then every stored region is written out again.
				c.updateVersion(c.getMajorVersion(), c.getMinorVersion(), major, minor);
			}
			writeContextInfo(contextEntries);
		}
	}

	/**
	 * Write the data provided in byte-array representation to a file.
	 * 
	 * @param file The file to write the data to.
	 * @param data The binary data to write into the file.
	 */
	private static void writeToFile(File file, byte[] data) {
		// try-with-resources flushes and closes the stream. Failures are only printed, so callers
		// are never told whether the write happened.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			bos.write(data, 0, data.length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Big-endian byte order: for example, 0x12345678 becomes 12 34 56 78.
	 */
	private static byte[] intToBytes(int v){
		byte[] result = new byte[4];
		result[0] = (byte) (v >>> 24);
		result[1] = (byte) (v >>> 16);
		result[2]= (byte) (v >>> 8);
		result[3]= (byte) v;
		return result;
	}
	/**
	 * The short is sign-extended and then masked, so -1 gives FF FF and 800 gives 03 20.
	 */
	private static byte[] shortToBytes(short v){
		byte[] result = new byte[2];
		
		int value = (int)v;
		result[0]= (byte)((value & 0xFF00)>>8);
		result[1]= (byte) (v & 0x00FF);
		return result;
	}

	/**
	 * Send updated context information to the USB projector driver by writing
	 * one 28-byte entry per context into its sysfs file.
	 */
	public static void writeContextInfo(List<AppRegion> contexts) {

		byte[] totalBuffer;
		int offset = 0;
		// Each record is 2+2+2+2+4+2+2+4+4+4 = 28 bytes. An empty list gives a zero-length buffer,
		// which is still written to the file.
		ByteBuffer buffer = ByteBuffer.allocate(28 * contexts.size());
		byte[] partBuffer = new byte[28];

		contextEntries = contexts;
		for (AppRegion c : contexts) {
		    
		    // partBuffer is reused across regions because every one of its 28 bytes is overwritten
		    // on each pass, and put copies the bytes into buffer.
		    offset = 0;

			// Two zero shorts come first, then width and height. Casting to short drops any value
			// bits above 16.
			System.arraycopy(shortToBytes((short)0), 0, partBuffer, offset, 2);
		    offset += 2;

		    System.arraycopy(shortToBytes((short)0), 0, partBuffer, offset, 2);
		    offset += 2;
		    
		    System.arraycopy(shortToBytes((short)c.getWidth()), 0, partBuffer, offset, 2);
			offset += 2;
		    
		    System.arraycopy(shortToBytes((short)c.getHeight()), 0, partBuffer,offset, 2);
		    offset += 2;
		    
			System.arraycopy(intToBytes(c.getAppId()), 0, partBuffer, offset, 4);
			offset += 4;

			System.arraycopy(shortToBytes((short)c.getX()), 0, partBuffer, offset, 2);
			offset += 2;

			System.arraycopy(shortToBytes((short)c.getY()), 0, partBuffer, offset, 2);
			offset += 2;
			
			System.arraycopy(intToBytes(c.getAppCategory()), 0, partBuffer,offset, 4);
			offset += 4;


			System.arraycopy(intToBytes(c.getFeatures()), 0, partBuffer, offset, 4);
			offset += 4;

			System.arraycopy(intToBytes(0), 0, partBuffer, offset, 4);
			offset += 4;

			buffer.put(partBuffer);

			Log.i(tag, String.format("updateContextInformation: w=%d, h=%d, appId=0x%08X, appCategory=0x%08X", c.getWidth(),
					c.getHeight(), c.getAppId(), c.getAppCategory()));
		}
		totalBuffer = buffer.array();

		final File f = new File("/sys/class/android_usb/android0/f_projector2/client_context_info");
		writeToFile(f, totalBuffer);
	}
	
	/**
	 * Get application list
	 */
	public static List<Application> getApplicationList() {

		Log.e(tag, "GetApplicationList Call from MirrorLinkServer");

		List<Application> applications = new ArrayList<Application>();

		final Application app = new Application();
		final String packageName = HsmlServer.class.getPackage().getName();
		app.setEnabled(true);
		app.setKey(packageName);
		app.setReserved(packageName.hashCode());
		app.setPackageName("HsmlServer");

		final TimestampedStatus status = new TimestampedStatus();
		app.setConfig(status);

		final int timeStampHigh = 60 * 1024;
		final int timeStampLow = 1;
		app.getConfig().setTimestamp(Application.combine(timeStampHigh, timeStampLow));

		ProtocolInfo settings = new ProtocolInfo();
		settings.setProtocolId("HTC-HSML");
		settings.setPath("");
		settings.setDirection(null);
		app.setSettings(settings);
		applications.add(app);

		return applications;
	}
	
	/**
	 * Get Protocol Uri
	 */
	public static String getProtocolUri() {
		return "HTC-HSML://0.8";
	}

	/**
	 * Each dimension goes to its own file as 2 big-endian bytes. The fields are updated even when
	 * a file write fails, because writeToFile swallows errors.
	 */
	public void setClientSize(final short width, final short height) {

		byte[] bw = new byte[2];

		System.arraycopy(shortToBytes(width), 0, bw, 0, 2);
		final File f = new File("/sys/class/android_usb/android0/f_projector2/client_width");
		writeToFile(f, bw);
		this.width = width;

		byte[] bh = new byte[2];

		System.arraycopy(shortToBytes(height), 0, bh, 0, 2);
		final File f2 = new File("/sys/class/android_usb/android0/f_projector2/client_height");
		writeToFile(f2, bh);
		this.height = height;
	}

	/**
	 * Both versions default to 0 until setVersion is called, so the call matches 0.0 before then.
	 */
	public boolean matchesVersion(int major, int minor) {
		return (versionMajor == major && versionMinor == minor);
	}

	public void setVersion(int major, int minor) {
		Log.i(tag, "setVersion(" + major + ", " + minor + ")");
		versionMajor = major;
		versionMinor = minor;
	}

	/**
	 * Writes four shorts (0, 0, width, height), one int, the UUID length 16 and then the UUID, for
	 * 30 bytes in all. uuid is set only by getInstance.
	 */
	public byte[] buildHeader() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		dos.writeShort(0);
		dos.writeShort(0);
		dos.writeShort(width);
		dos.writeShort(height);

		dos.writeInt(0xfffffdf1);

		// UUID, prefixed with its length
		dos.writeShort(uuid.length);
		dos.write(uuid, 0, uuid.length);

		final byte[] ret = bos.toByteArray();

		dos.close();

		return ret;
	}

}
