/*
 * Holds one app's id, name and URL plus two string lists, tags and features, and carries them
 * through Android parcels. Both constructors create the lists, and there is no setter for them, so
 * the list getters never return null.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppDescriptor
implements Parcelable {
    public static Parcelable.Creator<AppDescriptor> CREATOR = new Parcelable.Creator<AppDescriptor>(){

        public AppDescriptor createFromParcel(Parcel parcel) {
            return new AppDescriptor(parcel);
        }

        public AppDescriptor[] newArray(int size) {
            return new AppDescriptor[size];
        }
    };
    private String appId = null;
    private String appName = null;
    private String appUrl = null;
    private ArrayList<String> features = null;
    private ArrayList<String> tags = null;

    public AppDescriptor() {
        this.tags = new ArrayList();
        this.features = new ArrayList();
    }

    private AppDescriptor(Parcel parcel) {
        this.appId = parcel.readString();
        this.appName = parcel.readString();
        this.appUrl = parcel.readString();
        this.tags = new ArrayList();
        // readStringList fills a list that already exists, so the list must be created on the line
        // before.
        parcel.readStringList(this.tags);
        this.features = new ArrayList();
        parcel.readStringList(this.features);
    }

    /**
     * A null feature is dropped. Duplicates are kept, and the list keeps the order in which
     * features were added.
     */
    public void addFeature(String feature) {
        if (feature == null) {
            return;
        }
        this.features.add(feature);
    }

    public void addTag(String tag) {
        if (tag == null) {
            return;
        }
        this.tags.add(tag);
    }

    public int describeContents() {
        return 0;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppUrl() {
        return this.appUrl;
    }

    /**
     * Returns the live list, not a copy, so anything added through it is included in the next
     * writeToParcel.
     */
    public ArrayList<String> getFeatures() {
        return this.features;
    }

    public ArrayList<String> getTags() {
        return this.tags;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    /**
     * Writes the three strings first, then tags before features. This is the exact order the
     * private parcel constructor reads, so both sides must change together.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.appId);
        parcel.writeString(this.appName);
        parcel.writeString(this.appUrl);
        parcel.writeStringList(this.tags);
        parcel.writeStringList(this.features);
    }

}
