/*
 * A Parcelable description of an application icon: MIME type, width, height, color depth, name and
 * the raw image bytes. The default constructor fills in a 128 by 128, 24-bit PNG. The parcel form
 * writes the five metadata fields in order, then a length-prefixed byte block, and the private
 * Parcel constructor reads them back in the same order.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class AppIcon implements Parcelable {
	private String mimeType = null;
	private int width = 0;
	private int height = 0;
	private int depth = 0;
	private String name = null;
	private byte[] data = null;

	public AppIcon() {
		this.mimeType = "image/png";
		this.width = 128;
		this.height = 128;
		this.depth = 24;
	}
	
	/**
	 * Copies the five metadata fields only. The image bytes are not carried over, so the copy's
	 * data is null.
	 */
	public AppIcon(AppIcon src) {
		this.mimeType = src.mimeType;
		this.width = src.width;
		this.height = src.height;
		this.depth = src.depth;
		this.name = src.name;
	}
	
	@SuppressWarnings("unused")
	private AppIcon(Parcel in) {
		this.mimeType = in.readString();
		this.width = in.readInt();
		this.height = in.readInt();
		this.depth = in.readInt();
		this.name = in.readString();
		// The length written ahead of the bytes sizes the array, which readByteArray then fills. A
		// length of 0 leaves data null, so an empty array that goes out comes back as null.
		int length = in.readInt();
		if (length != 0) {
			this.data = new byte[length];
			in.readByteArray(data);
		}
		else {
			this.data = null;
		}
	}

	public static Parcelable.Creator<AppIcon> CREATOR = new Creator<AppIcon>() {

		@Override
		public AppIcon createFromParcel(Parcel source) {
			return new AppIcon(source);
		}

		@Override
		public AppIcon[] newArray(int size) {
			return new AppIcon[size];
		}
		
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mimeType);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(depth);
		dest.writeString(name);;
		// A null or empty array is sent as a bare length of 0.
		if (data != null && data.length != 0) {
			dest.writeInt(data.length);
			dest.writeByteArray(data);
		}
		else
			dest.writeInt(0);
	}
}
