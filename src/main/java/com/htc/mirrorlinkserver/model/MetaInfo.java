package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Server properties of an app certificate: the platform it was certified for, held as an
 * AppLabel (label = platform id, summary = runtime id, tags = blacklisted platform versions,
 * aliases = blacklisted runtime versions).
 */
public class MetaInfo implements Parcelable {
    public static Parcelable.Creator<MetaInfo> CREATOR = new Parcelable.Creator<MetaInfo>() {

        public MetaInfo createFromParcel(Parcel parcel) {
            return new MetaInfo(parcel);
        }

        public MetaInfo[] newArray(int size) {
            return new MetaInfo[size];
        }
    };
    private AppLabel appLabel = null;

    public MetaInfo() {
        this.appLabel = new AppLabel();
    }

    private MetaInfo(Parcel parcel) {
        this.appLabel = AppLabel.CREATOR.createFromParcel(parcel);
    }

    public AppLabel getAppLabel() {
        return this.appLabel;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        this.appLabel.writeToParcel(parcel, flags);
    }
}
