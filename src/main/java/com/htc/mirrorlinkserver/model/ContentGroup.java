/*
 * Groups app descriptors under a kind, a name, a title and a summary, and carries the group
 * through Android parcels. The items list is reached through a soft reference. The items field
 * holds the same list strongly, so the referent stays reachable while this object lives. getItems
 * and writeToParcel build a new empty list if the reference itself is null.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ContentGroup
implements Parcelable {
    public static Parcelable.Creator<ContentGroup> CREATOR = new Parcelable.Creator<ContentGroup>(){

        public ContentGroup createFromParcel(Parcel parcel) {
            return new ContentGroup(parcel);
        }

        public ContentGroup[] newArray(int size) {
            return new ContentGroup[size];
        }
    };
    private int kind = 0;
    private ArrayList<AppDescriptor> items = new ArrayList();
    private SoftReference<ArrayList<AppDescriptor>> itemsRef = null;
    private String name = null;
    private String summary = null;
    private String title = null;

    /**
     * Starts with an empty list and an empty name. Title and summary stay null and kind stays 0.
     */
    public ContentGroup() {
        this.itemsRef = new SoftReference<ArrayList<AppDescriptor>>(this.items);
        this.name = "";
    }

    private ContentGroup(Parcel parcel) {
        this.itemsRef = new SoftReference<ArrayList<AppDescriptor>>(this.items);
        this.kind = parcel.readInt();
        this.name = parcel.readString();
        this.title = parcel.readString();
        // readTypedList fills the list that the field initializer created before this body ran.
        // The order is kind, name, title, items, summary, matching writeToParcel.
        parcel.readTypedList(this.itemsRef.get(), AppDescriptor.CREATOR);
        this.summary = parcel.readString();
    }

    /**
     * Ignores a null descriptor, and ignores any add when the reference or its list is missing.
     * Duplicates are kept.
     */
    public void addItem(AppDescriptor appDescriptor) {
        if (appDescriptor == null || this.itemsRef == null || this.itemsRef.get() == null) {
            return;
        }
        this.itemsRef.get().add(appDescriptor);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, so callers can add to it directly instead of going through addItem.
     */
    public ArrayList<AppDescriptor> getItems() {
        if (this.itemsRef == null) {
            this.items = new ArrayList();
            this.itemsRef = new SoftReference<ArrayList<AppDescriptor>>(this.items);
        }
        return this.itemsRef.get();
    }

    public int getKind() {
        return this.kind;
    }

    public String getName() {
        return this.name;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The field order must match the private parcel constructor. Summary goes after the item list,
     * so reordering either side shifts every later read.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.kind);
        parcel.writeString(this.name);
        parcel.writeString(this.title);
        if (this.itemsRef == null) {
            this.items = new ArrayList();
            this.itemsRef = new SoftReference<ArrayList<AppDescriptor>>(this.items);
        }
        parcel.writeTypedList(this.itemsRef.get());
        parcel.writeString(this.summary);
    }

}
