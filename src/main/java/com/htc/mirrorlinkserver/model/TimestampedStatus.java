/*
 * Pairs an integer status with a long timestamp and carries them through Android parcels,
 * timestamp first. Both values start at zero.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TimestampedStatus
implements Parcelable {
    public static Parcelable.Creator<TimestampedStatus> CREATOR = new Parcelable.Creator<TimestampedStatus>(){

        public TimestampedStatus createFromParcel(Parcel parcel) {
            return new TimestampedStatus(parcel);
        }

        public TimestampedStatus[] newArray(int size) {
            return new TimestampedStatus[size];
        }
    };
    private int status = 0;
    private long timestamp = 0L;

    public TimestampedStatus() {
        this.timestamp = 0L;
        this.status = 0;
    }

    /**
     * Reads the long before the int, the same order writeToParcel uses. Swapping either side would
     * misread both values.
     */
    private TimestampedStatus(Parcel parcel) {
        this.timestamp = parcel.readLong();
        this.status = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The timestamp goes first as 8 bytes, then the status as 4. The parcel constructor depends on
     * exactly this layout.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.status);
    }

}
