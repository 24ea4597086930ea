/*
 * Holds a timeout, a mode string and an integer level, and carries them through Android parcels as
 * a long, a string, then an int. The no-argument constructor starts mode at "both" and both
 * numbers at zero.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelConfig
implements Parcelable {
    public static Parcelable.Creator<ChannelConfig> CREATOR = new Parcelable.Creator<ChannelConfig>(){

        public ChannelConfig createFromParcel(Parcel parcel) {
            return new ChannelConfig(parcel);
        }

        public ChannelConfig[] newArray(int size) {
            return null;
        }
    };
    private int level = 0;
    private String mode = null;
    private long timeout = 0L;

    public ChannelConfig() {
        this.timeout = 0L;
        this.mode = "both";
        this.level = 0;
    }

    /**
     * Reads timeout, mode and level in the same order writeToParcel writes them. Changing one side
     * without the other would misread every field.
     */
    private ChannelConfig(Parcel parcel) {
        this.timeout = parcel.readLong();
        this.mode = parcel.readString();
        this.level = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public int getLevel() {
        return this.level;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.timeout);
        parcel.writeString(this.mode);
        parcel.writeInt(this.level);
    }

}
