/*
 * Holds the remoting details of one app entry and carries them through an Android Parcel. Setters
 * fill it, and the getters give the values the appList writes, with the audio latencies turned
 * into decimal text. writeToParcel and the private Parcel constructor move all seven fields in one
 * fixed order.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Remoting info of an app entry (the appList's remotingInfo element): protocol id, format,
 * direction, audio IPL and MPL. Parcel order is the field order below.
 */
public class ProtocolInfo implements Parcelable {
    public static Parcelable.Creator<ProtocolInfo> CREATOR = new Parcelable.Creator<ProtocolInfo>() {

        public ProtocolInfo createFromParcel(Parcel parcel) {
            return new ProtocolInfo(parcel);
        }

        public ProtocolInfo[] newArray(int size) {
            return new ProtocolInfo[size];
        }
    };
    private String protocolId = null;
    private String format = null;
    private String direction = null;
    private int audioIpl = 0;
    private int audioMpl = 0;
    /**
     * version and path have setters but no getters here, so they are only carried through the
     * Parcel.
     */
    private String version = null;
    private String path = null;

    /**
     * Leaves every string null and both audio values 0 until the setters run.
     */
    public ProtocolInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later read.
     */
    private ProtocolInfo(Parcel parcel) {
        this.protocolId = parcel.readString();
        this.format = parcel.readString();
        this.direction = parcel.readString();
        this.audioIpl = parcel.readInt();
        this.audioMpl = parcel.readInt();
        this.version = parcel.readString();
        this.path = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getProtocolId() {
        return this.protocolId;
    }

    public void setProtocolId(String protocolId) {
        this.protocolId = protocolId;
    }

    public String getFormat() {
        return this.format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDirection() {
        return this.direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * Initial playback latency in ms, as the appList writes it.
     */
    public String getAudioIpl() {
        // An unset latency is 0, so this returns "0" rather than null or an empty string.
        return Integer.toString(this.audioIpl);
    }

    public void setAudioIpl(int audioIpl) {
        this.audioIpl = audioIpl;
    }

    /**
     * Minimum playback length in ms, as the appList writes it.
     */
    public String getAudioMpl() {
        return Integer.toString(this.audioMpl);
    }

    public void setAudioMpl(int audioMpl) {
        this.audioMpl = audioMpl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * A null string is written as null and comes back as null from readString, so unset fields
     * survive the round trip.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.protocolId);
        parcel.writeString(this.format);
        parcel.writeString(this.direction);
        parcel.writeInt(this.audioIpl);
        parcel.writeInt(this.audioMpl);
        parcel.writeString(this.version);
        parcel.writeString(this.path);
    }
}
