/*
 * A Parcelable audio track description with a title, a duration and a channel count. The parcel
 * carries them as string, long and int in that order, and the private Parcel constructor reads
 * them back in the same order, so the two must change together.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioInfo implements Parcelable {
	private long duration;
	private int channels;
	private String title;

	/**
	 * All fields start at Java defaults: a null title and zero duration and channels.
	 */
	public AudioInfo() {
	}

	private AudioInfo(Parcel in) {
		title = in.readString();
		duration = in.readLong();
		channels = in.readInt();
	}
	
	public static Parcelable.Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {

		@Override
		public AudioInfo[] newArray(int size) {
			return null;
		}

		@Override
		public AudioInfo createFromParcel(Parcel source) {
			return new AudioInfo(source);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeLong(duration);
		dest.writeInt(channels);
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
