/*
 * Holds one framebuffer update request, which is an incremental flag plus a rectangle. It is
 * filled either from a received byte array by parseByteArray or through the setters, and equals
 * compares it field by field.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class for holding FrameBufferUpdate Request Rectangle info.
 *
 */
public class FBRequest {

	private static final String TAG = "[MirrorLinkServer] FBRequest";

	private boolean mIsIncremental;

	/**
	 * getRect returns this same object, so changes made through it show up in this request and in
	 * equals.
	 */
	private final Rect mRect = new Rect();

	@Override
	public boolean equals(Object checkObject) {
		// The same instance is always equal. Otherwise, any FBRequest with the same flag and the
		// same four rectangle values is equal.
		if (this != checkObject) {
			if (!(checkObject instanceof FBRequest)) {
				return false;
			} else {
				FBRequest request = (FBRequest) checkObject;
				if (request.mIsIncremental != mIsIncremental) {
					return false;
				} else if (request.getWidthOffset() != mRect.widthOffset) {
					return false;
				} else if (request.getHeightOffset() != mRect.heightOffset) {
					return false;
				} else if (request.getWidth() != mRect.width) {
					return false;
				} else if (request.getHeight() != mRect.height) {
					return false;
				}
			}
		}
		return true;
	}

	public int getHeight() {
		return mRect.height;
	}

	public int getHeightOffset() {
		return mRect.heightOffset;
	}

	public Rect getRect() {
		return mRect;
	}

	public int getWidth() {
		return mRect.width;
	}

	public int getWidthOffset() {
		return mRect.widthOffset;
	}
	
	public boolean isIncremental()
	{
		return mIsIncremental;
	}

	public void parseByteArray(byte[] byte_array_p) throws IOException {

		// Expects nine bytes: a flag byte, where any nonzero value is true, then x, y, width and
		// height as unsigned shorts of 0 to 65535. A shorter array throws EOFException after the
		// fields read so far are set.
		DataInputStream input_stream_lp = new DataInputStream(
				new ByteArrayInputStream(byte_array_p));

		synchronized (this) {
			mIsIncremental = input_stream_lp.readBoolean();
			mRect.widthOffset = input_stream_lp.readUnsignedShort();
			mRect.heightOffset = input_stream_lp.readUnsignedShort();
			mRect.width = input_stream_lp.readUnsignedShort();
			mRect.height = input_stream_lp.readUnsignedShort();
		}
		input_stream_lp.close();
	}

	public void setHeight(int height) {
		mRect.height = height;
	}

	public void setHeightOffset(int heightOffset) {
		mRect.heightOffset = heightOffset;
	}

	public void setIsIncremental(boolean incremental) {
		this.mIsIncremental = incremental;
	}

	public void setWidth(int width) {
		mRect.width = width;
	}

	public void setWidthOffset(int widthOffset) {
		mRect.widthOffset = widthOffset;
	}

}
