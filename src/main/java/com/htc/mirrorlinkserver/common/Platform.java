/*
 * Describes a platform by its name, its build id, and two string lists of capabilities and
 * features, and copies them across IPC as a Parcelable. Both constructors create non-null lists.
 * The Parcel constructor reads name, capabilities, build id and features in the same order
 * writeToParcel writes them. getCapabilities and getFeatures return the live lists, so callers add
 * entries to them in place.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Platform implements Parcelable {

	public static Parcelable.Creator<Platform> CREATOR = new Parcelable.Creator<Platform>() {

		@Override
		public Platform createFromParcel(Parcel source) {
			return new Platform(source);
		}

		@Override
		public Platform[] newArray(int size) {
			return new Platform[size];
		}		
	};

	private String platformName = null;	
	private List<String> capabilities = null;
	private String buildId = null;
	private List<String> features = null;

	public Platform() {
		capabilities = new ArrayList<String>();
		features = new ArrayList<String>();
	}

	private Platform(Parcel source) {
		platformName = source.readString();
		// Each list is created before readStringList fills it, because that call adds to an
		// existing list.
		capabilities = new ArrayList<String>();
		source.readStringList(capabilities);
		buildId = source.readString();
		features = new ArrayList<String>();
		source.readStringList(features);
	}

	public String getPlatformName() {
		return platformName;
	}
	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}
	public String getBuildId() {
		return buildId;
	}
	public void setBuildId(String buildId) {
		this.buildId = buildId;
	}

	public List<String> getCapabilities() {
		return capabilities;
	}

	public  List<String>  getFeatures() {
		return features;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(platformName);
		dest.writeStringList(capabilities);
		dest.writeString(buildId);
		dest.writeStringList(features);
	}
}
