/*
 * Describes one icon by MIME type, width, height, depth and a description string, with optional
 * raw image bytes, and carries it through Android parcels. The bytes are sent as a count followed
 * by the array, and a count of 0 means no data. The copy constructor takes every field except the
 * bytes.
 */
package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IconInfo
implements Parcelable {
    public static Parcelable.Creator<IconInfo> CREATOR = new Parcelable.Creator<IconInfo>(){

        public IconInfo createFromParcel(Parcel parcel) {
            return new IconInfo(parcel);
        }

        public IconInfo[] newArray(int size) {
            return new IconInfo[size];
        }
    };
    private byte[] data = null;
    private int depth = 0;
    private String description = null;
    private int height = 0;
    private String mimeType = null;
    private int width = 0;

    /**
     * Defaults describe a 128 by 128 PNG at depth 24, with a null description and no data.
     */
    public IconInfo() {
        this.mimeType = "image/png";
        this.width = 128;
        this.height = 128;
        this.depth = 24;
    }

    /**
     * An icon with the given fields and no data. The URL is kept as the description, where the
     * icon resources and icon lists read it.
     */
    public IconInfo(String mimeType, int width, int height, int depth, String url) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.description = url;
    }

    private IconInfo(Parcel parcel) {
        this.mimeType = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.depth = parcel.readInt();
        this.description = parcel.readString();
        // The count only tells whether bytes follow and how large to make the array. readByteArray
        // fills an array of the stored length, so the array is allocated from this count before
        // the call. A count of 0 leaves data null.
        int length = parcel.readInt();
        if (length != 0) {
            this.data = new byte[length];
            parcel.readByteArray(this.data);
            return;
        }
        this.data = null;
    }

    /**
     * Copies everything except data, so the new icon has null bytes until setData is called.
     * iconInfo must not be null.
     */
    public IconInfo(IconInfo iconInfo) {
        this.mimeType = iconInfo.mimeType;
        this.width = iconInfo.width;
        this.height = iconInfo.height;
        this.depth = iconInfo.depth;
        this.description = iconInfo.description;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored array itself, so changes to it show up in the next parcel write.
     */
    public byte[] getData() {
        return this.data;
    }

    public int getDepth() {
        return this.depth;
    }

    public String getDescription() {
        return this.description;
    }

    public int getHeight() {
        return this.height;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public int getWidth() {
        return this.width;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mimeType);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.depth);
        parcel.writeString(this.description);
        // Null data and zero-length data are both written as a single 0. For example, new byte[0]
        // written out reads back as null, not as an empty array.
        if (this.data != null && this.data.length != 0) {
            parcel.writeInt(this.data.length);
            parcel.writeByteArray(this.data);
            return;
        }
        parcel.writeInt(0);
    }

}
