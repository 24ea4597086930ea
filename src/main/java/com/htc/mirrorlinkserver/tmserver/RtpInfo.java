/*
 * Carries a channel id string and two integer rates, with fixed defaults, a copy constructor and a
 * Parcel round-trip in the order id, input rate, output rate.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

public class RtpInfo implements Parcelable {
    private String channelId = null;
    private int inputRate = 0;
    private int outputRate = 0;

    public static Parcelable.Creator<RtpInfo> parcelCreator = new Creator<RtpInfo>() {

        @Override
        public RtpInfo createFromParcel(Parcel source) {
            return new RtpInfo(source);
        }

        @Override
        public RtpInfo[] newArray(int size) {
            return new RtpInfo[size];
        }

    };

    /**
     * Android's Parcelable lookup uses a static field named CREATOR. This field aliases
     * parcelCreator, so both names give the same factory.
     */
    public static final Parcelable.Creator<RtpInfo> CREATOR = parcelCreator;

    private RtpInfo(Parcel in) {
        channelId = in.readString();
        inputRate = in.readInt();
        outputRate = in.readInt();
    }

    /**
     * These values hold until setters replace them. The rate setters accept any int, including
     * zero or negatives, while setChannelId ignores null.
     */
    public RtpInfo() {
        channelId = "99";
        inputRate = 4800;
        outputRate = 9600;
    }

    public RtpInfo(RtpInfo source) {
        this.channelId = source.channelId;
        this.inputRate = source.inputRate;
        this.outputRate = source.outputRate;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public void setInputRate(int inputRate) {
        this.inputRate = inputRate;
    }

    public void setChannelId(String channelId) {
        if (channelId != null) {
            this.channelId = channelId;
        }
    }

    public int getInputRate() {
        return this.inputRate;
    }

    public void setOutputRate(int outputRate) {
        this.outputRate = outputRate;
    }

    public int getOutputRate() {
        return this.outputRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeInt(inputRate);
        dest.writeInt(outputRate);
    }

}
