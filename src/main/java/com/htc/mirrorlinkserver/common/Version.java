/*
 * A major and minor version pair that defaults to 1.1 and is carried across IPC as two ints, major
 * first.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class Version implements Parcelable {
	public static Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {

		@Override
		public Version createFromParcel(Parcel source) {
			return new Version(source);
		}

		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}		
	};
	private int major = 1;
	private int minor = 1;

	public Version() {
	}

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public Version(Parcel in) {
		this.major = in.readInt();
		this.minor = in.readInt();
	}
	/**
	 * Copies both fields; a null argument throws NullPointerException.
	 */
	public Version(Version v) {
		this.major = v.major;
		this.minor = v.minor;
	}
	public int getMajor() {
		return major;
	}       

	/**
	 * Returns 1, 0 or -1, comparing major first and minor only when the majors are equal; result
	 * starts at -1 and stays there unless this version is the same or higher. For example, 2.0
	 * against 1.5 gives 1, and 1.2 against 1.3 gives -1.
	 */
	public int compareVersion(Version v2) {
		int result = -1;

		if (major >= v2.getMajor()) {
			if (major == v2.getMajor()) {
				if (minor >= v2.getMinor()) {
					result = (minor == v2.getMinor()) ? 0 : 1;
				}
			} else {
				result = 1;
			}
		}
		return result;
	}
	
	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.major);
		dest.writeInt(this.minor);

	}
}
