/*
 * Holds a session name, a start time and a priority, and carries them through Android parcels as a
 * string, a long, then an int. Priority is written and read with the other fields even though only
 * a setter exposes it.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SessionInfo
implements Parcelable {
    public static Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator<SessionInfo>(){

        public SessionInfo createFromParcel(Parcel parcel) {
            return new SessionInfo(parcel);
        }

        public SessionInfo[] newArray(int size) {
            return null;
        }
    };
    private int priority;
    private String sessionName;
    private long startTime;

    /**
     * Leaves the name null and both numbers at zero until the setters run.
     */
    public SessionInfo() {
    }

    /**
     * Reads name, start time and priority in the same order writeToParcel writes them. Both sides
     * must change together or every field after the change is misread.
     */
    private SessionInfo(Parcel parcel) {
        this.sessionName = parcel.readString();
        this.startTime = parcel.readLong();
        this.priority = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public String getSessionName() {
        return this.sessionName;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.sessionName);
        parcel.writeLong(this.startTime);
        parcel.writeInt(this.priority);
    }

}
