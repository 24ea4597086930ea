/*
 * Parses a client display configuration message into display size, physical dimensions, viewing
 * distance, scaling and frame buffer capabilities and, for minor version 1, pixel format support.
 * The first parse fixes the MirrorLink version for the object, and later parses must repeat it or
 * fail; the remaining fields are overwritten by each parse. The version and capability fields,
 * such as the scaling flags, are inherited, and the getters return whatever the latest parse
 * stored.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.util.Log;
import android.view.Display;

import com.htc.mirrorlinkserver.net.MlsException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Client Display Configuration Message
 *
 *
 */

public class ClientDisplayConfiguration extends DisplayConfiguration {
	private final static String TAG = "[MirrorLinkServer] ClientDisplayConfiguration";

	private Display mDisplay;

	private int mWidthPixel;

	private int mHeightPixel;

	private int mWidthMM;

	private int mHeightMM;

	private int mDistanceUserMM;

	private int mResizingFactor;

	private int mFrameBufferConfig;

	private boolean mIsARGB888Supported;

	private boolean mIsRGB888Supported;

	private boolean mIsRGB565Supported;

	private boolean mIsRGB555Supported;

	private boolean mIsRGB444Supported;

	private boolean mIsRGB343Supported;

	private boolean mIs16BitGrayScaleSupported;

	private boolean mIs8BitGrayScaleSupported;

	// Flags
	private boolean mIsVersionRead;

	private boolean mIsFrameBufferConfigRead;

	/**
	 * All values start at zero or false, so getters called before any parse return those defaults.
	 */
	public ClientDisplayConfiguration(Display d) {

		// initialize defaults
		mWidthPixel = 0;
		mHeightPixel = 0;
		mWidthMM = 0;
		mHeightMM = 0;
		mDistanceUserMM = 0;
		mResizingFactor = 0;
		mFrameBufferConfig = 0;
		mIsARGB888Supported = false;
		mIsRGB888Supported = false;
		mIsRGB565Supported = false;
		mIsRGB555Supported = false;
		mIsRGB444Supported = false;
		mIsRGB343Supported = false;
		mIs16BitGrayScaleSupported = false;
		mIs8BitGrayScaleSupported = false;

		// Flags
		mIsVersionRead = false;
		mIsFrameBufferConfigRead = false;

		mDisplay = d;
	}

	public int getClientMirrorLinkMajorVersion() {
		return mMLMajorVersion;
	}

	public int getClientMirrorLinkMinorVersion() {
		return mMLMinorVersion;
	}

	public boolean getClientUpscalingSupport() {
		return mUpscalingSupport;
	}

	public int getDistanceMM() {
		return mDistanceUserMM;
	}

	public boolean getDownScalingSupport() {
		return mDownScalingSupport;
	}

	public int getHeightInMM() {
		return mHeightMM;
	}

	public int getHeightInPixel() {
		return mHeightPixel;
	}

	public int getWidthInMM() {
		return mWidthMM;
	}

	public int getWidthInPixel() {
		return mWidthPixel;
	}

	/**
	 * Parses a Client Display Configuration Message
	 */
	@Override
	public void parseByteArray(byte[] b) throws MlsException, IOException {
		ByteArrayInputStream eis = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(eis);

		// Holding the object's lock makes the version check and the field writes of one message
		// finish before another parse on the same object can start.
		synchronized (ClientDisplayConfiguration.this) {
			if (!mIsVersionRead) {
				mIsVersionRead = true;
				mMLMajorVersion = dis.readUnsignedByte();
				mMLMinorVersion = dis.readUnsignedByte();
			} else {
				// After the first message the version is only compared, never stored, so a
				// mismatch throws MlsException and leaves the remaining fields as they were.
				int majorVersion = dis.readUnsignedByte();
				int minorVersion = dis.readUnsignedByte();
				if (majorVersion != mMLMajorVersion
						|| minorVersion != mMLMinorVersion) {
					throw new MlsException(
							"Version changed in subsequent Client Display Configuration Message");
				}
			}

			// not support change
			mIsFrameBufferConfigRead = false;

			if (!mIsFrameBufferConfigRead) {
				mIsFrameBufferConfigRead = true;
				// Config bits map as 0 orientation, 1 rotation, 2 upscaling, 3 downscaling, 4
				// empty frame buffer and 5 alternative text; e.g. 0x000C sets only upscaling and
				// downscaling.
				mFrameBufferConfig = dis.readUnsignedShort();

				mOrientationSupport = ((mFrameBufferConfig >> 0) & 0x01) == 1;
				mRotationSupport = ((mFrameBufferConfig >> 1) & 0x01) == 1;
				mUpscalingSupport = ((mFrameBufferConfig >> 2) & 0x01) == 1;
				mDownScalingSupport = ((mFrameBufferConfig >> 3) & 0x01) == 1;
				mFBAlternativeTextSupport = ((mFrameBufferConfig >> 5) & 0x01) == 1;
				mEmptyFrameBufferSupport = ((mFrameBufferConfig >> 4) & 0x01) == 1;
			} else {
				if (dis.readUnsignedShort() != mFrameBufferConfig) {
					throw new MlsException(
							"Frame Buffer Config MUST not change");
				}
			}

			// Sizes follow as five unsigned big-endian shorts: pixel width and height, then width
			// and height in millimetres and user distance, so the base message is 14 bytes.
			mWidthPixel = dis.readUnsignedShort();
			mHeightPixel = dis.readUnsignedShort();
			Log.d(TAG, "Width : " + mWidthPixel);
			Log.d(TAG, "Height : " + mHeightPixel);
			// A zero size is only logged; the values are kept and parsing continues.
			if (mWidthPixel == 0 || mHeightPixel == 0) {
				Log.w(TAG, "The client display width or height is 0.");
			}
			mWidthMM = dis.readUnsignedShort();
			mHeightMM = dis.readUnsignedShort();
			mDistanceUserMM = dis.readUnsignedShort();

			// Only minor version 1 carries the extra eight bytes; for other minors the
			// pixel-format flags and resizing factor keep their current values, which start as
			// false and 0.
			if (mMLMinorVersion == 1) {
				int rgbDataFormatSupportFlag = dis.readInt();
				// Bit 0 marks ARGB888 and bit 16 marks RGB565, so 0x00010001 sets both; the other
				// format flags are never set by this parse.
				mIsARGB888Supported = ((rgbDataFormatSupportFlag >> 0) & 0x01) == 1;
				mIsRGB565Supported = ((rgbDataFormatSupportFlag >> 16) & 0x01) == 1;
				mResizingFactor = dis.readInt();

				// Lacking both formats only logs a warning and does not throw.
				if ((!mIsARGB888Supported) && (!mIsRGB565Supported)) {
					Log.w(TAG,
							"ARGB 888 or RGB 565 Support must be there in Vnc Client");
				}
			}
		}
	}
}
