/*
 * Carries a key and a value string across an Android Parcel, with CREATOR rebuilding it on the
 * other side.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

public class PairParcel implements Parcelable {
	public static Parcelable.Creator<PairParcel> CREATOR = new Parcelable.Creator<PairParcel>() {
		@Override
		public PairParcel createFromParcel(Parcel source) {
			return new PairParcel(source);
		}

		@Override
		public PairParcel[] newArray(int size) {
			return new PairParcel[size];
		}
	};

	private String key = null;
	private String value = null;

	public PairParcel() {
		key = "";
		value = "";
	}

	/**
	 * Reads key then value, the same order writeToParcel writes them; changing one order without
	 * the other swaps the fields.
	 */
	private PairParcel(Parcel parcel) {
		key = parcel.readString();
		value = parcel.readString();
	}

	public PairParcel(PairParcel pp) {
		key = pp.key;
		value = pp.value;
	}

	/**
	 * A null key is ignored, so the value from construction or an earlier call stays.
	 */
	public void setKey(String key) {
		if (key != null) {
			this.key = key;
		}
	}

	public void setValue(String value) {
		if (value != null) {
			this.value = value;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(key);
		parcel.writeString(value);
	}
}
