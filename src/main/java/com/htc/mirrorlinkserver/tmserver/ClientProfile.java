/*
 * Holds a profile made of five strings, nested icon, connectivity, RTP, control and version parts,
 * a protocol tag, an enabled flag and a list of Service entries. Most setters ignore null, so
 * values from the no-argument constructor survive null input. The copy constructor clones the
 * nested parts through their own copy constructors. writeToParcel and the Parcel constructor
 * exchange five strings and then four nested parts in one fixed order, so the two must change
 * together.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.mirrorlinkserver.common.AppIcon;
import com.htc.mirrorlinkserver.common.Version;

import java.util.ArrayList;
import java.util.List;

public class ClientProfile implements Parcelable {
    private String name = null;
    private String title = null;
    private String address = null;
    private String serial = null;
    private String label = null;
    private AppIcon icon = null;
    private ConnectivityInfo connectivity = null;
    private RtpInfo rtp = null;
    private QualityConfig controlInfo = null;
    private Version version = null;
    /**
     * Default protocol tag; setProtocol replaces it without a null check, so it can become null.
     */
    private String protocol = "vncu";
    private boolean enabled = true;
    /**
     * Stays null until addService or setServices runs, so callers of getServices must handle null.
     */
    private List<Service> services = null;

    /**
     * Rebuilds a profile from a Parcel positioned at data that writeToParcel wrote; newArray only
     * allocates an array of nulls.
     */
    public static Parcelable.Creator<ClientProfile> parcelCreator = new Creator<ClientProfile>() {

        @Override
        public ClientProfile createFromParcel(Parcel source) {
            return new ClientProfile(source);
        }

        @Override
        public ClientProfile[] newArray(int size) {
            return new ClientProfile[size];
        }

    };

    /**
     * Reads in exactly the order writeToParcel writes, and each nested creator consumes its own
     * slice of the Parcel, so reordering any line misaligns every later read. Fields not read here
     * keep their initializers: protocol stays vncu, enabled stays true, and controlInfo and
     * services stay null.
     */
    private ClientProfile(Parcel in) {
        name = in.readString();
        title = in.readString();
        address = in.readString();
        serial = in.readString();
        label = in.readString();
        icon = AppIcon.CREATOR.createFromParcel(in);
        connectivity = ConnectivityInfo.parcelCreator.createFromParcel(in);
        rtp = RtpInfo.parcelCreator.createFromParcel(in);
        version = Version.CREATOR.createFromParcel(in);
    }

    /**
     * Starts with non-null icon, connectivity, RTP, control and version parts so the copy
     * constructor can dereference them and writeToParcel can write them.
     */
    public ClientProfile() {
        address = "";
        name = "HTC-DEFAULT";
        icon = new AppIcon();
        connectivity = new ConnectivityInfo();
        rtp = new RtpInfo();
        controlInfo = new QualityConfig();
        version = new Version();
    }

    /**
     * Deep-copies icon, connectivity, RTP and control, so changes to the copy's parts do not reach
     * the source. Services, protocol and enabled are not copied, which leaves the copy with null
     * services, protocol vncu and enabled true. Only version is null-checked, so a source without
     * a version gives a copy with a null version.
     */
    public ClientProfile(ClientProfile source) {
        this.name = source.name;
        this.title = source.title;
        this.address = source.address;
        this.serial = source.serial;
        this.label = source.label;
        this.icon = new AppIcon(source.icon);
        this.connectivity = new ConnectivityInfo(source.connectivity);
        this.rtp = new RtpInfo(source.rtp);
        this.controlInfo = new QualityConfig(source.controlInfo);
        if (source.version != null) {
            this.version = new Version(source.version);
        }
    }

    public String getName() {
        return name;
    }

    public void setIcon(AppIcon icon) {
        if (icon != null) {
            this.icon = icon;
        }
    }

    public void setVersion(Version version) {
        if (version != null) {
            this.version = version;
        }
    }

    /**
     * Synchronized, and creates the list on the first add; setServices and getServices are not
     * synchronized, so they do not take this lock.
     */
    public synchronized void addService(Service service) {
        if (services == null) {
            services = new ArrayList<Service>();
        }
        services.add(service);
    }

    public void setName(String name) {
        // Rejects both null and the empty string, so setName("") keeps the current name, which is
        // HTC-DEFAULT on a new profile.
        if (name != null && !"".equals(name)) {
            this.name = name;
        }
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getServices;
     * null is accepted and leaves the profile with no list.
     */
    public void setServices(List<Service> services) {
        this.services = services;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        if (address != null) {
            this.address = address;
        }
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        if (serial != null) {
            this.serial = serial;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        if (label != null) {
            this.label = label;
        }
    }

    public AppIcon getIcon() {
        return icon;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public ConnectivityInfo getConnectivity() {
        return connectivity;
    }

    public RtpInfo getRtp() {
        return rtp;
    }

    public QualityConfig getControlInfo() {
        return controlInfo;
    }

    public Version getVersion() {
        return version;
    }

    public List<Service> getServices() {
        return services;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes the five strings and then the icon, connectivity, RTP and version parts. The nested
     * parts are dereferenced directly, so each must be non-null at this point.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeString(serial);
        dest.writeString(label);
        icon.writeToParcel(dest, flags);
        connectivity.writeToParcel(dest, flags);
        rtp.writeToParcel(dest, flags);
        version.writeToParcel(dest, flags);
    }

    /**
     * Pairs an integer code with a label; neither setter checks its input.
     */
    public static class Service {
        private int code = 0;
        private String label = null;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

}
