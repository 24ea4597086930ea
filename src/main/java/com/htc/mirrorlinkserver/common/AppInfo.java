/*
 * A Parcelable pair of a timestamp and an integer flags value, both 0 by default, sent as a long
 * followed by an int.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
	private long timestamp = 0L;
	private int flags = 0;

	@SuppressWarnings("unused")
	private AppInfo(Parcel in) {
		this.timestamp = in.readLong();
		this.flags = in.readInt();
	}
	
	public static Parcelable.Creator<AppInfo> CREATOR = new Creator<AppInfo>() {

		@Override
		public AppInfo createFromParcel(Parcel source) {
			return new AppInfo(source);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
		
	};

	public AppInfo() {
		this.timestamp = 0;
		this.flags = 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * The parameter named flags hides the field, so the stored value has to be written through
	 * this.flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.timestamp);
		dest.writeInt(this.flags);
	}
}
