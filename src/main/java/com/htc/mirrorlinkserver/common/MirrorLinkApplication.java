/*
 * Holds the descriptive data of one application (names, category, vendor, raw bytes, flags,
 * enabled state and several optional nested info objects) and carries it across Android IPC as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same field order, and
 * each optional nested object is preceded by an int marker, 1 when present and 0 when absent. Ids
 * come from a static map from package name to int that every instance shares. Both setPackageName
 * and unmarshalling call assignId, so a package keeps one id for the life of the process.
 * compareTo and compareById order applications by that id.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MirrorLinkApplication implements Parcelable, Comparable{

	private static final String TAG = "[MirrorLinkServer]" + MirrorLinkApplication.class.getSimpleName();
	public static Parcelable.Creator<MirrorLinkApplication> CREATOR = new Parcelable.Creator<MirrorLinkApplication>() {

		@Override
		public MirrorLinkApplication createFromParcel(Parcel source) {
			return new MirrorLinkApplication(source);
		}

		@Override
		public MirrorLinkApplication[] newArray(int size) {
			return new MirrorLinkApplication[size];
		}
		
	};

	/**
	 * Entries are added only in assignId and never removed here, so once a package has an id it
	 * stays bound to that package.
	 */
	private static Map<String, Integer> idMap = new ConcurrentHashMap<>();
	/**
	 * Disabled packages draw ids counting up from 1, and enabled ones count up from
	 * Integer.MIN_VALUE. The first 2^31 enabled ids are therefore negative and sort before every
	 * disabled id in compareById.
	 */
	private static int nextId = 1;
	private static int nextEnabledId = Integer.MIN_VALUE;
	

	/**
	 * Stays 0 until setPackageName or unmarshalling assigns an id from the shared map.
	 */
	private int uniqueId  = 0;
	private String appName = null;
	private String appTitle = null;
	private String packageName = null;
	private String category = null;
	private String vendor = null;
	private String description = null;
	private String iconPath = null;
	private String versionCode = "0";
	private String locale = null;
	private String country = null;
	private byte [] data = null;

	private int flags = 0x0000;

	/**
	 * Kept as an int so writeToParcel can write it directly. isEnabled treats any nonzero value as
	 * true.
	 */
	private int enabled = 0;
	private Version version = null;
	private AudioInfo audioInfo = null;
	private RemotingInfo remotingInfo = null;
	private AppInfo appInfo = null;
	private DisplayInfo displayInfo = null;
	private AppCertInfo certInfo = null;
	private ArrayList<AppIcon>icons = null;
	private ServerProperties serverProperties = null;

	/**
	 * Starts with an empty icons list so that addIcon can append right away; every other reference
	 * field stays null until it is set.
	 */
	public MirrorLinkApplication() {
		icons = new ArrayList<AppIcon>();
	}


	private MirrorLinkApplication(Parcel in) {

		Log.d(TAG, "*****Unmarshalling Application*******");
		packageName = in.readString();
		// This value is read only to keep the parcel position in step; it is replaced at the end
		// of the constructor.
		uniqueId = in.readInt();
		appName = in.readString();
		appTitle = in.readString();
		category = in.readString();
		vendor = in.readString();
		description = in.readString();
		iconPath = in.readString();
		versionCode = in.readString();
		locale = in.readString();
		country = in.readString();
		// A length of 0 is written for both a null and an empty array, so an empty array comes
		// back as null after a round trip.
		int dataSize = in.readInt();
		if (dataSize != 0) {
			data = new byte [dataSize];
			in.readByteArray(data);
		}
		flags = in.readInt();
		enabled = in.readInt();
		// Any marker other than 1 leaves the field null. These checks must follow the same order
		// as the writes in writeToParcel, or every later read shifts.
		if (in.readInt() == 1) {
			version = Version.CREATOR.createFromParcel(in);
		}
		if (in.readInt() == 1) {
			audioInfo = AudioInfo.CREATOR.createFromParcel(in);
		}
		if (in.readInt() == 1) {
			remotingInfo = RemotingInfo.CREATOR.createFromParcel(in);
		}
		if (in.readInt() == 1) {
			appInfo = AppInfo.CREATOR.createFromParcel(in);
		}
		if (in.readInt() == 1) {
			displayInfo = DisplayInfo.CREATOR.createFromParcel(in);
		}
		if (in.readInt() == 1) {
			certInfo = AppCertInfo.CREATOR.createFromParcel(in);
		}
		// The list is created first because readTypedList fills an existing list and does not
		// create one.
		icons = new ArrayList<AppIcon>();
		in.readTypedList(icons, AppIcon.CREATOR);
		if (in.readInt() == 1) {
			serverProperties = ServerProperties.CREATOR.createFromParcel(in);
		}

		// The parcelled id is replaced by the one assigned locally for this package name.
		uniqueId = assignId(packageName, isEnabled());
	}

	/**
	 * Returns the existing id if the package already has one, whatever the value of enabled.
	 * packageName must not be null, because ConcurrentHashMap rejects null keys.
	 */
	private static synchronized int assignId(String packageName, boolean enabled) {

		// The method is static synchronized, so the check of the map, the counter increments and
		// the put act as one step across threads.
		int id = 0;

		if (idMap.containsKey(packageName)) {
			id = idMap.get(packageName);
			Log.i(TAG, packageName + String.format(" is assigned id of %08X", id));

		} else {


			// skip ids that are already in use
			do {
				// The enabled flag picks which counter supplies the candidate. The counter
				// advances even when the candidate is skipped because another package already
				// holds it.
				if (enabled) {
					id = nextEnabledId++;
				} else {
					id = nextId++;
				}
			} while (idMap.containsValue(id));

			Log.i(TAG, String.format("%08X is assigned to ", id) + packageName);
			idMap.put(packageName, id);
		}

		return id;
	}

	/**
	 * Shifts packageId left 16 bits and ORs partnerId into the low bits; for example,
	 * combineIds(0x12, 0x34) gives 0x120034. The parts can be told apart only if partnerId is in
	 * 0..0xFFFF, because a negative int is sign-extended and sets every upper bit.
	 */
	public static long combineIds(int packageId, int partnerId) {
		return ((long)packageId << 16) | (long)partnerId;		
	}



	/**
	 * Orders applications by their unique id.
	 */
	public int compareById(MirrorLinkApplication o) {

		// Uses explicit comparisons instead of subtraction, because subtracting ids near
		// Integer.MIN_VALUE from positive ids would overflow an int.
		if (this.uniqueId < o.getUniqueId()) {
			return -1;
		} else if (this.uniqueId > o.getUniqueId()){
			return 1;
		}
		return 0;
	}

	public Version getVersion() {
		return version;
	}

	public void reserve(int reservedSize) {
	}

	public void setCertInfo(AppCertInfo mCertInfo) {
		certInfo = mCertInfo;
	}

	/**
	 * A null icon is dropped, so the list handed to writeTypedList never holds null.
	 */
	public void addIcon(AppIcon icon) {
		if (icon != null) {			
			icons.add(icon);
		}
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setAudioInfo(AudioInfo audioInfo) {
		this.audioInfo = audioInfo;
	}

	public void setDisplayInfo(DisplayInfo displayInfo) {
		this.displayInfo = displayInfo;
	}

	public void setRemotingInfo(RemotingInfo remotingInfo) {
		this.remotingInfo = remotingInfo;
	}

	public void setServerProperties(ServerProperties serverProperties) {
		this.serverProperties = serverProperties;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Only ids assigned later see this value. Call it before setPackageName if it should choose
	 * the counter, because assignId returns a package's existing id no matter what this flag says.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = (enabled ? 1 : 0);
	}

	public void setData(byte [] data) {
		this.data = data;
	}

	public int getUniqueId() {
		return uniqueId;
	}


	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}


	public ServerProperties getServerProperties() {
		return serverProperties;
	}


	/**
	 * Assigns uniqueId as a side effect. If it is called again with another name, the object takes
	 * that name's id, and the old name keeps its entry in the map.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;

		uniqueId = assignId(packageName, isEnabled());
	}


	@Override
	public int compareTo(Object another) {
		// Casts without a check, so an argument that is not a MirrorLinkApplication throws
		// ClassCastException.
		return compareById((MirrorLinkApplication)another);
	}


	public String getAppName() {
		return appName;
	}


	public void setVendor(String vendor) {
		this.vendor = vendor;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	public String getAppTitle() {
		return appTitle;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getPackageName() {
		return packageName;
	}


	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}


	public String getCategory() {
		return category;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getVendor() {
		return vendor;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDescription() {
		return description;
	}


	public String getIconPath() {
		return iconPath;
	}


	/**
	 * Returns the internal list itself, so any change made through it shows up in this object and
	 * in its next write to a parcel.
	 */
	public ArrayList<AppIcon> getIcons() {
		return icons;
	}


	public String getVersionCode() {
		return versionCode;
	}

	public String getLocale() {
		return locale;
	}

	public String getCountry() {
		return country;
	}

	public AudioInfo getAudioInfo() {
		return audioInfo;
	}

	public RemotingInfo getRemotingInfo() {
		return remotingInfo;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public DisplayInfo getDisplayInfo() {
		return displayInfo;
	}

	public AppCertInfo getCertInfo() {
		return certInfo;
	}

	public byte [] getData() {
		return data;
	}

	public boolean isEnabled() {
		return enabled != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(packageName);
		dest.writeInt(uniqueId);
		dest.writeString(appName);
		dest.writeString(appTitle);
		dest.writeString(category);
		dest.writeString(vendor);
		dest.writeString(description);
		dest.writeString(iconPath);
		dest.writeString(versionCode);
		dest.writeString(locale);
		dest.writeString(country);
		if (data != null && data.length != 0) {
			dest.writeInt(data.length);
			dest.writeByteArray(data);
		} else {
			dest.writeInt(0);
		}
		// this.flags is the application's own field. The flags parameter holds the Parcelable
		// write flags, which are passed on to each nested writeToParcel call.
		dest.writeInt(this.flags);
		dest.writeInt(enabled);
		if (version != null) {
			dest.writeInt(1);
			version.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (audioInfo != null) {
			dest.writeInt(1);
			audioInfo.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (remotingInfo != null) {
			dest.writeInt(1);
			remotingInfo.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (appInfo != null) {
			dest.writeInt(1);
			appInfo.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (displayInfo != null) {
			dest.writeInt(1);
			displayInfo.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		if (certInfo != null) {
			dest.writeInt(1);
			certInfo.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
		// icons is non-null on both construction paths, so the typed list can be written without a
		// null check.
		dest.writeTypedList(icons);
		if (serverProperties != null) {
			dest.writeInt(1);
			serverProperties.writeToParcel(dest, flags);
		} else {
			dest.writeInt(0);
		}
	}
}
