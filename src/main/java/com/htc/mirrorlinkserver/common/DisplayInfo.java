/*
 * A Parcelable display setting with an id, a mode string and an orientation value. writeToParcel
 * sends them as long, string and int in that order, and the private Parcel constructor reads them
 * back in the same order.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayInfo implements Parcelable {
	private long displayId = 0;
	private String mode = null;
	private int orientation = 0;
	
	/**
	 * Defaults to id 0, mode "both" and orientation 0. A record built this way parcels the mode as
	 * "both" unless setMode changes it.
	 */
	public DisplayInfo() {
		this.displayId = 0;
		this.mode = "both";
		this.orientation = 0;
	}
	
	private DisplayInfo(Parcel in) {
		this.displayId = in.readLong();
		this.mode = in.readString();
		this.orientation = in.readInt();
	}
	
	public static Parcelable.Creator<DisplayInfo> CREATOR = new Creator<DisplayInfo>() {

		@Override
		public DisplayInfo[] newArray(int size) {
			return null;
		}

		@Override
		public DisplayInfo createFromParcel(Parcel source) {
			return new DisplayInfo(source);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	public long getDisplayId() {
		return displayId;
	}

	public void setDisplayId(long displayId) {
		this.displayId = displayId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.displayId);
		dest.writeString(this.mode);
		dest.writeInt(this.orientation);
	}

}
