/*
 * Wraps an optional Platform for IPC, writing a 1 followed by the platform's fields when one is
 * present, or a lone 0 when it is not. The public constructor always creates an empty Platform,
 * but the Parcel constructor leaves platform null when the marker is not 1.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerProperties implements Parcelable {

	public static Parcelable.Creator<ServerProperties> CREATOR = new Parcelable.Creator<ServerProperties>() {

		@Override
		public ServerProperties createFromParcel(Parcel source) {
			return new ServerProperties(source);
		}

		@Override
		public ServerProperties[] newArray(int size) {
			return new ServerProperties[size];
		}

	};

	private Platform platform = null;

	public ServerProperties() {
		platform = new Platform();
	}

	public ServerProperties(Parcel source) {
		if (source.readInt() == 1) {
			platform = Platform.CREATOR.createFromParcel(source);
		}		
	}

	/**
	 * This can return null after unmarshalling, when the writer had no platform.
	 */
	public Platform getPlatform() {
		return platform;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		if (platform != null) {
			dest.writeInt(1);
			platform.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
	}
}
