/*
 * Holds the display capabilities the VNC server announces and encodes them as the server display
 * configuration MirrorLink message. Setters fill the support flags, the version and the relative
 * pixel size, stored partly in fields inherited from DisplayConfiguration and partly here.
 * toByteArray packs the flags into a 16-bit feature set and a 32-bit pixel-format mask, then
 * writes everything big-endian after a four-byte header. Nothing is validated, so the message
 * carries whatever was last set.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerDisplayConfiguration extends DisplayConfiguration {

	/**
	 * Counts the bytes after the four-byte header: two version bytes, the 2-byte feature set, 4
	 * bytes of width and height and the 4-byte pixel-format mask make 12, so any change to the
	 * layout in toByteArray must change this value too.
	 */
	private short mPayloadLength = 12;

	private short mRelativePixWidth = 0;
	private short mRelativePixHeight = 0;

	/**
	 * Each pixel-format flag becomes one bit of the mask built in toByteArray; all start false, so
	 * an untouched object sends a mask of 0.
	 */
	private boolean mIsARGB888Supported = false;
	private boolean mIsRGB888Supported = false;
	private boolean mIsRGB565Supported = false;
	private boolean mIsRGB555Supported = false;
	private boolean mIsRGB444Supported = false;
	private boolean mIsRGB343Supported = false;
	private boolean mIs16BitGrayScaleSupported = false;
	private boolean mIs8BitGrayScaleSupported = false;

	/**
	 * The primitive field is boxed on return, so the result is never null.
	 */
	public Short getRelativePixWidth() {
		return mRelativePixWidth;
	}

	public Short getmRelativePixHeight() {
		return mRelativePixHeight;
	}

	/**
	 * 
	 * @return whether the vnc server supports 16-bit grayscale encoding format
	 */
	public boolean is16BitGrayScaleSupported() {
		return mIs16BitGrayScaleSupported;
	}

	/**
	 * 
	 * @return whether the vnc server supports 8-bit grayscale encoding format
	 */
	public boolean is8BitGrayScaleSupported() {
		return mIs8BitGrayScaleSupported;
	}

	/**
	 * 
	 * @return whether the vnc server supports 32-bit ARGB encoding format
	 */
	public boolean isARGB888Supported() {
		return mIsARGB888Supported;
	}

	/**
	 * 
	 * @return whether the vnc server supports frame buffer downscaling
	 */
	public boolean isDownScalingSupported() {
		return mDownScalingSupport;
	}

	/**
	 * 
	 * @return whether the vnc server supports empty frame buffer
	 */
	public boolean isEmptyFrameBufferSupport() {
		return mEmptyFrameBufferSupport;
	}

	/**
	 * 
	 * @return whether the vnc server supports frame buffer alternative text
	 */
	public boolean isFrameBufferAlternativeTextSupported() {
		return mFBAlternativeTextSupport;
	}

	/**
	 * 
	 * @return whether the vnc server supports orientation switching
	 */
	public boolean isOrientationSupported() {
		return mOrientationSupport;
	}

	/**
	 * 
	 * @return whether the vnc server supports 10-bit rgb format
	 */
	public boolean isRGB343Supported() {
		return mIsRGB343Supported;
	}

	/**
	 * 
	 * @return whether the vnc server supports 12-bit rgb format
	 */
	public boolean isRGB444Supported() {
		return mIsRGB444Supported;
	}

	/**
	 * 
	 * @return whether the vnc server supports 15-bit rgb format
	 */
	public boolean isRGB555Supported() {
		return mIsRGB555Supported;
	}

	/**
	 * 
	 * @return whether the vnc server supports 16-bit rgb format
	 */
	public boolean isRGB565Supported() {
		return mIsRGB565Supported;
	}

	/**
	 * 
	 * @return whether the vnc server supports 24-bit rgb format
	 */
	public boolean isRGB888Supported() {
		return mIsRGB888Supported;
	}

	/**
	 * 
	 * @return whether the vnc server supports rotation
	 */
	public boolean isRotationSupported() {
		return mRotationSupport;
	}

	/**
	 * 
	 * @return whether the vnc server supports up-scaling
	 */
	public boolean isUpscalingSupport() {
		return mUpscalingSupport;
	}

	public void set16BitGrayScaleSupport(boolean is16BitGrayScaleSupported) {
		mIs16BitGrayScaleSupported = is16BitGrayScaleSupported;
	}

	public void set8BitGrayScaleSupport(boolean is8BitGrayScaleSupported) {
		mIs8BitGrayScaleSupported = is8BitGrayScaleSupported;
	}

	public void setARGB888Support(boolean argb888Supported) {
		this.mIsARGB888Supported = argb888Supported;
	}

	public void setDownScalingSupport(boolean downScalingSupport) {
		mDownScalingSupport = downScalingSupport;
	}

	public void setEmptyFrameBufferSupport(boolean emptyFrameBuffer) {
		this.mEmptyFrameBufferSupport = emptyFrameBuffer;
	}

	public void setFrameBufferAlternativeTextSupport(
			boolean alternativeTextSupport) {
		this.mFBAlternativeTextSupport = alternativeTextSupport;
	}

	/**
	 * Only the low 8 bits reach the message because toByteArray writes the version with writeByte,
	 * so 257 would be sent as 1.
	 */
	public void setMirrorLinkMajorVersion(int version) {
		mMLMajorVersion = version;
	}

	public void setMirrorLinkMinorVersion(int version) {
		mMLMinorVersion = version;
	}

	public void setOrientationSupport(boolean orientationSuppport) {
		this.mOrientationSupport = orientationSuppport;
	}

	public void setRGB343Support(boolean is343Supported) {
		this.mIsRGB343Supported = is343Supported;
	}

	public void setRGB444Support(boolean is444Supported) {
		this.mIsRGB444Supported = is444Supported;
	}

	public void setRGB555Support(boolean is555Supported) {
		this.mIsRGB555Supported = is555Supported;
	}

	public void setRGB565Support(boolean is565Supported) {
		this.mIsRGB565Supported = is565Supported;
	}

	public void setRGB888Support(boolean is888Supported) {
		this.mIsRGB888Supported = is888Supported;
	}

	/**
	 * The Short argument is unboxed into a primitive field, so null throws NullPointerException
	 * here rather than when the message is built.
	 */
	public void setRelativePixHeight(Short pixelHeight) {
		this.mRelativePixHeight = pixelHeight;
	}

	public void setRelativePixWidth(Short pixelWidth) {
		this.mRelativePixWidth = pixelWidth;
	}

	public void setRotationSupport(boolean rotationSupport) {
		this.mRotationSupport = rotationSupport;
	}

	public void setUpscalingSupport(boolean upscalingSuppport) {
		this.mUpscalingSupport = upscalingSuppport;
	}

	@Override
	public byte[] toByteArray() throws IOException {

		byte[] displayConfigurationMessage = new byte[mPayloadLength + 4];
		ByteArrayOutputStream byteOutPutStream = new ByteArrayOutputStream();

		DataOutputStream tempDataOutputStream = new DataOutputStream(
				byteOutPutStream);

		// Feature bits are 0x01 orientation, 0x02 rotation, 0x04 upscaling, 0x08 downscaling, 0x10
		// empty frame buffer and 0x20 alternative text; orientation, rotation and alternative text
		// give 0x23. All bits sit in the low byte, so narrowing the int into the short loses
		// nothing.
		short frameBufferFeatureSet = 0;

		int varInteger = 0;

		varInteger |= (mOrientationSupport ? 0x01 : 0);
		varInteger |= (mRotationSupport ? 0x02 : 0);
		varInteger |= (mUpscalingSupport ? 0x04 : 0);
		varInteger |= (mDownScalingSupport ? 0x08 : 0);
		varInteger |= (mEmptyFrameBufferSupport ? 0x10 : 0);

		frameBufferFeatureSet |= varInteger;
		varInteger = 0;

		varInteger |= (mFBAlternativeTextSupport ? 0x20 : 0);

		frameBufferFeatureSet |= varInteger;

		// ARGB888 is bit 0, RGB888 bit 8, the smaller RGB formats bits 16 to 19 and the grayscale
		// formats bits 24 and 25; with only ARGB888 and RGB565 set the mask is 0x00010001.
		int frameBufferPixelFormat = 0;

		frameBufferPixelFormat |= (mIsARGB888Supported ? 0x01 : 0);
		frameBufferPixelFormat |= (mIsRGB888Supported ? 0x100 : 0);
		frameBufferPixelFormat |= (mIsRGB565Supported ? 0x10000 : 0);
		frameBufferPixelFormat |= (mIsRGB555Supported ? 0x20000 : 0);
		frameBufferPixelFormat |= (mIsRGB444Supported ? 0x40000 : 0);
		frameBufferPixelFormat |= (mIsRGB343Supported ? 0x80000 : 0);

		frameBufferPixelFormat |= (mIs16BitGrayScaleSupported ? 0x1000000 : 0);
		frameBufferPixelFormat |= (mIs8BitGrayScaleSupported ? 0x2000000 : 0);

		// writeByte keeps only the low 8 bits, so the type 128 goes out as the single byte 0x80;
		// the header is type, message id and payload length, four bytes in all.
		tempDataOutputStream.writeByte(VncConstants.MIRRORLINK_MSG_TYPE);
		tempDataOutputStream
				.writeByte(VncConstants.SERVER_DISPLAY_CONFIGURATION);
		tempDataOutputStream.writeShort(mPayloadLength);
		tempDataOutputStream.writeByte(mMLMajorVersion);
		tempDataOutputStream.writeByte(mMLMinorVersion);
		tempDataOutputStream.writeShort(frameBufferFeatureSet);
		tempDataOutputStream.writeShort(mRelativePixWidth);
		tempDataOutputStream.writeShort(mRelativePixHeight);
		tempDataOutputStream.writeInt(frameBufferPixelFormat);

		// The stream now holds 16 bytes, the header plus mPayloadLength; closing after copying
		// leaves the returned array untouched.
		displayConfigurationMessage = byteOutPutStream.toByteArray();
		tempDataOutputStream.close();

		return displayConfigurationMessage;
	}
}
