/*
 * A Parcelable holder for an app certificate record: a version, a package name, a signature, a
 * list of Entity entries and an extra string. writeToParcel and the private Parcel constructor use
 * the same field order (version, package name, signature, entity list, extra). Adding or moving a
 * field means changing both together.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppCertInfo implements Parcelable {
	private int version = 0;
	private String packageName = null;
	private String signature = null;
	private ArrayList<Entity> entities = null;
	private String extra = null;

	/**
	 * The list is created before readTypedList, which fills an existing list and builds each
	 * element with Entity.CREATOR.
	 */
	@SuppressWarnings("unused")
	private AppCertInfo(Parcel in) {
		entities = new ArrayList<Entity>();
		version = in.readInt();
		packageName = in.readString();
		signature = in.readString();
		in.readTypedList(entities, Entity.CREATOR);
		extra = in.readString();
	}
	
	public static Parcelable.Creator<AppCertInfo> CREATOR = new Creator<AppCertInfo>() {

		@Override
		public AppCertInfo createFromParcel(Parcel source) {
			return new AppCertInfo(source);
		}

		@Override
		public AppCertInfo[] newArray(int size) {
			return new AppCertInfo[size];
		}
	};	


	/**
	 * A new record starts with an empty package name and an empty entity list. Signature and extra
	 * stay null, and writeString accepts null.
	 */
	public AppCertInfo() {
		this.entities = new ArrayList<Entity>();
		this.packageName = "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Returns the live list, so changes callers make to it show up in the next parcel write.
	 */
	public ArrayList<Entity> getEntities() {
		return entities;
	}
	
	public void addEntity(Entity entity) {
		if (entity != null) {
			entities.add(entity);
		}
	}

	public String getExtra() {
		return extra;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeString(packageName);
		dest.writeString(signature);
		dest.writeTypedList(entities);
		dest.writeString(extra);
	}
}
