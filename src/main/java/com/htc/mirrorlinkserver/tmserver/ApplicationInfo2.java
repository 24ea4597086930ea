/*
 * Describes one application as a Parcelable value: text fields, nested icon, display, remoting and
 * category objects, an optional certificate, allowed profile IDs, an enabled flag and a list of
 * profile entries. Setters for text fields and nested objects ignore null, keeping the defaults
 * from the no-argument constructor. writeToParcel and the private Parcel constructor must stay in
 * step. Only the five strings, icon, displayInfo, remotingInfo and the certificate travel through
 * a parcel, so appCategory, profiles, allowedProfileIds and enabled come back null or at their
 * field defaults.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.Version;

import java.util.ArrayList;
import java.util.List;

public class ApplicationInfo2 implements Parcelable {

	private String name; 
	private String variant;					
	private String providerName;
	private String providerURL;
	private String description; 

	private IconInfo icon;
	private Connectivity displayInfo;
	private SerialConfig remotingInfo;
	private QualityConfig appCategory;

	private Version appCertificate;
	/**
	 * Default allowed profile IDs until setAllowedProfileIds replaces them; that setter accepts
	 * null.
	 */
	private String allowedProfileIds = "vncu";
	private boolean enabled = true;
	private List<ProfileEntry> profiles;
	
	/**
	 * Pairs a profile ID with a string value; the ID defaults to 0.
	 */
	public static class ProfileEntry {

		private int profileId = 0;
		private String value;

		public int getProfileId() {
			return profileId;
		}

		public void setProfileId(int profileId) {
			this.profileId = profileId;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Starts with an empty provider name, a placeholder name and freshly built nested objects, so
	 * the getters for icon, displayInfo, remotingInfo and appCategory return non-null values.
	 * Variant, description, provider URL and certificate stay null.
	 */
	public ApplicationInfo2() {
		providerName = "";
		name = "HTC-DEFAULT";
		icon = new IconInfo();
		displayInfo = new Connectivity();
		remotingInfo = new SerialConfig();
		appCategory = new QualityConfig();
	}

	/**
	 * Deep-copies the nested objects through their copy constructors, and copies the certificate
	 * only when it is set. allowedProfileIds, enabled and profiles are not copied and keep their
	 * defaults.
	 */
	public ApplicationInfo2(ApplicationInfo2 src) {

		name           = src.name; 			
		variant        = src.variant;					
		providerName   = src.providerName;
		providerURL    = src.providerURL;
		description    = src.description;

		icon        = new IconInfo(src.icon);
		displayInfo = new Connectivity(src.displayInfo);
		remotingInfo = new SerialConfig(src.remotingInfo);
		appCategory  = new QualityConfig(src.appCategory);

		if(src.appCertificate != null)
			appCertificate = new Version(src.appCertificate);

	}

	/**
	 * Reads fields in writeToParcel's order. appCategory is not in the parcel, so it stays null
	 * here.
	 */
	private ApplicationInfo2(Parcel in) {

		name           = in.readString(); 			
		variant        = in.readString();					
		providerName   = in.readString();
		providerURL    = in.readString();
		description    = in.readString();

		icon        = IconInfo.CREATOR.createFromParcel(in);
		displayInfo = Connectivity.CREATOR.createFromParcel(in);	
		remotingInfo = SerialConfig.CREATOR.createFromParcel(in);	   
		// A nonzero flag means a certificate follows in the parcel.
		if (in.readInt() != 0)
			appCertificate = Version.CREATOR.createFromParcel(in);
	}

	public String getName() { return name; }	
	public void setIcon(IconInfo icon) { if(icon != null) this.icon = icon; }
	public void setAppCertificate(Version appCert) { if(appCert != null) this.appCertificate = appCert; }
	/**
	 * Creates the list on first use. When setProfiles supplied a list, entries are added to that
	 * same list object.
	 */
	public synchronized void addProfile(ProfileEntry entry) {
		if (null == profiles) {
			profiles = new ArrayList<ProfileEntry>();
		}
		profiles.add(entry);
	}
	/**
	 * Null or empty names are ignored, so this setter never makes the name empty.
	 */
	public void setName(String appName) {
		if (null != appName && !appName.isEmpty()) {
			name = appName;
		}
	}

	public void setProfiles(List<ProfileEntry> arrList) {
		profiles = arrList;
	}

	public void setEnabled(boolean state) {
		enabled = state;
	}

	public String getVariant() { return variant; }

	public void setVariant(String variant) {
		if(variant != null)	this.variant = variant;
	}

	public String getProviderName() { return providerName; }

	public void setProviderName(String providerName) {
		if(providerName != null) this.providerName = providerName;
	}

	public String getProviderUrl() { return providerURL; }

	public void setProviderUrl(String providerUrl){
		if(providerUrl != null) this.providerURL = providerUrl;		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getDescription() { return description; }

	public void setDescription(String description) {
		if(description != null) this.description = description;
	}

	public IconInfo getIcon() { return icon; }

	public void setAllowedProfileIds(String profileIds) {
		allowedProfileIds = profileIds;
	}

	public Connectivity getDisplayInfo() { return displayInfo; }

	public SerialConfig getRemotingInfo() { return remotingInfo; } 

	public QualityConfig getAppCategory() { return appCategory; }

	public Version getAppCertificate() { return appCertificate; }

	public List<ProfileEntry> getProfiles() { return profiles; }

	public String getAllowedProfileIds() { return allowedProfileIds; }

	public boolean isEnabled()
	{  return enabled;	}

	/**
	 * The write order must match the Parcel constructor: five strings, then icon, displayInfo,
	 * remotingInfo and a presence flag followed by appCertificate when it is set.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeString(name);
		out.writeString(variant);
		out.writeString(providerName);
		out.writeString(providerURL);
		out.writeString(description);

		icon.writeToParcel(out, flags);	
		displayInfo.writeToParcel(out, flags);	

		this.remotingInfo.writeToParcel(out, flags);	

		out.writeInt(appCertificate != null ? 1 : 0);
		if (appCertificate != null)
			appCertificate.writeToParcel(out, flags);

	}

	/**
	 * Used by Parcel readers to rebuild instances through the private constructor.
	 */
	public static Parcelable.Creator<ApplicationInfo2> CREATOR = new Parcelable.Creator<ApplicationInfo2>() {
		public ApplicationInfo2 createFromParcel(Parcel in) {
			return new ApplicationInfo2(in);
		}

		public ApplicationInfo2[] newArray(int size) {
			return new ApplicationInfo2[size];
		}
	};
}
