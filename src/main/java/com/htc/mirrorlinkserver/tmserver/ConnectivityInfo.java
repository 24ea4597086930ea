/*
 * Holds a name, an enabled flag, gateway, mac and key strings, and a list of WifiProtection
 * entries, and moves them through an Android Parcel with the list written and read as a typed
 * list. The no-argument, copy and Parcel constructors all leave a non-null list, which
 * addProtection relies on. setProtections refuses null for the same reason.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConnectivityInfo implements Parcelable {
    private String name = null;
    private boolean enabled = true;
    private String gateway = null;
    private String mac = null;
    private String key = null;
    private ArrayList<WifiProtection> protections = null;

    public static Parcelable.Creator<ConnectivityInfo> parcelCreator = new Creator<ConnectivityInfo>() {

        @Override
        public ConnectivityInfo createFromParcel(Parcel source) {
            return new ConnectivityInfo(source);
        }

        @Override
        public ConnectivityInfo[] newArray(int size) {
            return new ConnectivityInfo[size];
        }

    };

    /**
     * Mirrors the order in writeToParcel. The boolean travels as one byte, so any non-zero byte
     * reads as true. The list must exist before readTypedList fills it.
     */
    private ConnectivityInfo(Parcel in) {
        name = in.readString();
        enabled = in.readByte() != 0;
        gateway = in.readString();
        mac = in.readString();
        key = in.readString();
        protections = new ArrayList<WifiProtection>();
        in.readTypedList(protections, WifiProtection.parcelCreator);
    }

    /**
     * Name stays null here, while gateway, mac and key start as empty strings.
     */
    public ConnectivityInfo() {
        gateway = "";
        mac = "";
        key = "";
        protections = new ArrayList<WifiProtection>();
    }

    public ConnectivityInfo(ConnectivityInfo source) {
        this.name = source.name;
        this.enabled = source.enabled;
        this.gateway = source.gateway;
        this.mac = source.mac;
        this.key = source.key;
        // Copies each entry, so the new list shares no WifiProtection objects with the source.
        this.protections = new ArrayList<WifiProtection>();
        for (WifiProtection protection : source.getProtections()) {
            WifiProtection newProtection = new WifiProtection(protection);
            this.protections.add(newProtection);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Skips null, so this method never adds a null entry to the list.
     */
    public void addProtection(WifiProtection protection) {
        if (protection != null) {
            protections.add(protection);
        }
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes by the caller show up
     * here.
     */
    public void setProtections(ArrayList<WifiProtection> protections) {
        if (protections != null) {
            this.protections = protections;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGateway(String gateway) {
        if (gateway != null) {
            this.gateway = gateway;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getGateway() {
        return gateway;
    }

    public void setMac(String mac) {
        if (mac != null) {
            this.mac = mac;
        }
    }

    public String getMac() {
        return mac;
    }

    public void setKey(String key) {
        if (key != null) {
            this.key = key;
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<WifiProtection> getProtections() {
        return protections;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Encodes enabled as 1 or 0 to match the non-zero test in the Parcel constructor.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(gateway);
        dest.writeString(mac);
        dest.writeString(key);
        dest.writeTypedList(protections);
    }
}
