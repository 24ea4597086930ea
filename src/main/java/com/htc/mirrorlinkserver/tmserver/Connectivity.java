/*
 * Holds one profile's Bluetooth and Wi-Fi connection details and carries them between Android
 * processes as a Parcelable. writeToParcel and the private Parcel constructor must write and read
 * the same fields in the same order. The copy constructor gives the copy its own protection list.
 * Setters ignore null, so a field keeps its earlier value.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class is used to store the connectivity details of
 * {@link com.htc.mirrorlinkserver.tmserver.ApplicationInfo2}.
 */
public class Connectivity implements Parcelable {
	/**
	 * Raw-typed creator whose overridden Parcelable methods forward to the typed fromParcel and
	 * createArray helpers.
	 */
	public static Parcelable.Creator<Connectivity> CREATOR = new Parcelable.Creator() {

		public Connectivity fromParcel(Parcel parcel) {
			return new Connectivity(parcel);
		}

		public Connectivity[] createArray(int size) {
			return new Connectivity[size];
		}

		@Override
		public Object createFromParcel(Parcel parcel) {
			return fromParcel(parcel);
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}
	};

	private String bdAddr = null;
	private boolean startConnection = true;
	private String macAddr = null;
	private String ssid = null;
	private String roles = null;
	private ArrayList<PairParcel> protections = null;

	/**
	 * The strings start empty, except bdAddr, which stays null until set; startConnection starts
	 * true.
	 */
	public Connectivity() {
		this.macAddr = "";
		this.ssid = "";
		this.roles = "";
		this.protections = new ArrayList<PairParcel>();
	}

	/**
	 * Reads in exactly the order writeToParcel writes: bdAddr, the startConnection byte, macAddr,
	 * ssid, roles, then the typed protection list.
	 */
	private Connectivity(Parcel parcel) {
		super();
		this.bdAddr = parcel.readString();
		this.startConnection = (parcel.readByte() != 0);
		this.macAddr = parcel.readString();
		this.ssid = parcel.readString();
		this.roles = parcel.readString();
		this.protections = new ArrayList<PairParcel>();
		parcel.readTypedList(this.protections, PairParcel.CREATOR);
	}

	public Connectivity(Connectivity source) {
		this.bdAddr = source.bdAddr;
		this.startConnection = source.startConnection;
		this.macAddr = source.macAddr;
		this.ssid = source.ssid;
		this.roles = source.roles;
		this.protections = new ArrayList<PairParcel>();
		// The copy gets a new list holding new PairParcel objects built from the source's entries.
		for (PairParcel pairParcel : source.getProtections()) {
			PairParcel copyParcel = new PairParcel(pairParcel);
			this.protections.add(copyParcel);
		}
	}

	public String getBdAddr() {
		return bdAddr;
	}

	public void addProtection(PairParcel protection) {
		if (protection != null)
			protections.add(protection);
	}

	public void setBdAddr(String addr) {
		if (addr != null)
			this.bdAddr = addr;
	}

	public void setProtections(ArrayList<PairParcel> protectionList) {
		// Stores the given list object itself, so later changes through either reference show in
		// both.
		if (protectionList != null)
			this.protections = protectionList;
	}

	public void setStartConnection(boolean enabled) {
		startConnection = enabled;
	}

	public boolean isStartConnection() {
		return startConnection;
	}

	public void setMacAddr(String macAddr) {
		if (macAddr != null)
			this.macAddr = macAddr;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public void setSsid(String ssid) {
		if (ssid != null)
			this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}

	public void setRoles(String roles) {
		if (roles != null)
			this.roles = roles;
	}

	public String getRoles() {
		return roles;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<PairParcel> getProtections() {
		return protections;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.bdAddr);
		// Stored as one byte, 1 for true and 0 for false, which the Parcel constructor turns back
		// into a boolean by testing for non-zero.
		parcel.writeByte((byte) (startConnection ? 1 : 0));
		parcel.writeString(this.macAddr);
		parcel.writeString(this.ssid);
		parcel.writeString(this.roles);
		parcel.writeTypedList(this.protections);
	}
}
