/*
 * Pairs a method string with a secret string, both starting empty, and flattens them into an
 * Android Parcel as two strings, method first.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiProtection implements Parcelable {
    private String method = null;
    private String secret = null;

    public static Parcelable.Creator<WifiProtection> parcelCreator = new Creator<WifiProtection>() {

        @Override
        public WifiProtection createFromParcel(Parcel source) {
            return new WifiProtection(source);
        }

        @Override
        public WifiProtection[] newArray(int size) {
            return new WifiProtection[size];
        }

    };

    /**
     * Reads method before secret to match writeToParcel; swapping the order on only one side would
     * exchange the two values.
     */
    private WifiProtection(Parcel in) {
        method = in.readString();
        secret = in.readString();
    }

    public WifiProtection() {
        method = "";
        secret = "";
    }

    /**
     * Copies both references, and since Strings are immutable the copy does not change when the
     * source does.
     */
    public WifiProtection(WifiProtection source) {
        this.method = source.method;
        this.secret = source.secret;
    }

    /**
     * Both setters ignore null, so a value can be replaced but never cleared to null.
     */
    public void setMethod(String method) {
        if (method != null) {
            this.method = method;
        }
    }

    public void setSecret(String secret) {
        if (secret != null) {
            this.secret = secret;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method);
        dest.writeString(secret);
    }

}
