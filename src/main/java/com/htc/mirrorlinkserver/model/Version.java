/*
 * Holds a parcelable major.minor version pair, 1.1 by default. It can be compared by major first
 * and then minor, and it is written to a parcel as two ints in that order.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Version implements Parcelable {
    public static Creator<Version> CREATOR = new Creator<Version>() {

        @Override
        public Version createFromParcel(Parcel source) {
            return new Version(source);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    /**
     * A Version made with the no-argument constructor is 1.1.
     */
    private int major = 1;
    private int minor = 1;

    public Version() {
    }

    /**
     * Constructor.
     *
     * @param major
     *            major.
     * @param minor
     *            minor.
     */
    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;

    }

    /**
     * Reads major, then minor, matching writeToParcel.
     */
    public Version(Parcel in) {
        major = in.readInt();
        minor = in.readInt();
    }

    /**
     * Copies both numbers. A null argument throws a NullPointerException.
     */
    public Version(Version desired) {
        this.major = desired.major;
        this.minor = desired.minor;
    }

    public int getMajor() {
        return major;
    }

    /**
     * Compare version.
     *
     * @param version
     *            version.
     * @return 1 if this version is higher than the given one,
     *         0 if both are the same,
     *         -1 if this version is lower.
     */
    public int compareVersion(Version version) {
        // Compares majors first and looks at minors only when the majors are equal. For example,
        // 2.0 against 1.9 gives 1, 1.2 against 1.3 gives -1, and 1.1 against 1.1 gives 0. A null
        // argument throws a NullPointerException.
        int compared = 0;

        if (this.major >= version.getMajor()) {
            if (this.major == version.getMajor()) {
                if (this.minor >= version.getMinor()) {

                    if (this.minor == version.getMinor()) {
                        compared = 0;
                    } else {
                        compared = 1;
                    }

                } else {
                    compared = -1;
                }

            } else {
                compared = 1;
            }
        } else {
            compared = -1;
        }

        return compared;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param out
     *            result
     * @param flags
     *            extra flags for extraction
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order the Parcel constructor reads them back.
        out.writeInt(major);
        out.writeInt(minor);
    }
}
