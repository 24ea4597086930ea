package com.htc.mirrorlinkserver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.mirrorlinkserver.vncserver.utility.VncConstants;

import java.nio.ByteBuffer;

/**
 * A framebuffer region and the MirrorLink context of the application shown in it: app id,
 * application and content categories and their trust levels. Sent to the VNC client as a
 * ContextInformation rectangle. Parcel order is the field order below.
 */
public class AppRegion implements Parcelable {
    public static Parcelable.Creator<AppRegion> CREATOR = new Parcelable.Creator<AppRegion>() {

        public AppRegion createFromParcel(Parcel parcel) {
            return new AppRegion(parcel);
        }

        public AppRegion[] newArray(int size) {
            return new AppRegion[size];
        }
    };
    private int appId;
    private int appCategory;
    private int contentCategory;
    private int appTrustLevel;
    private int contentTrustLevel;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private int majorVersion = 0;
    private int minorVersion = 0;

    public AppRegion(int appId, int appCategory, int contentCategory, int appTrustLevel, int contentTrustLevel) {
        this.appId = appId;
        this.appCategory = appCategory;
        this.contentCategory = contentCategory;
        this.appTrustLevel = appTrustLevel;
        this.contentTrustLevel = contentTrustLevel;
    }

    private AppRegion(Parcel parcel) {
        this(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
        this.x = parcel.readInt();
        this.y = parcel.readInt();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.majorVersion = parcel.readInt();
        this.minorVersion = parcel.readInt();
    }

    public void setRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getAppId() {
        return appId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAppCategory() {
        return appCategory;
    }

    public int getContentCategory() {
        return contentCategory;
    }

    public int getAppTrustLevel() {
        return appTrustLevel;
    }

    public int getContentTrustLevel() {
        return contentTrustLevel;
    }

    /**
     * The HSML feature word of the region: its content category.
     */
    public int getFeatures() {
        return contentCategory;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Takes the new protocol version when the region still holds the old one.
     */
    public void updateVersion(int oldMajor, int oldMinor, int major, int minor) {
        if (majorVersion == oldMajor && minorVersion == oldMinor) {
            majorVersion = major;
            minorVersion = minor;
        }
    }

    /**
     * The ContextInformation rectangle: header (x, y, width, height, encoding -524), then app id,
     * the two trust levels (16 bits each), application and content category and the content
     * rules word, which no caller sets (0). Big-endian, CONTEXT_INFORMATION_LENGTH bytes.
     */
    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(VncConstants.CONTEXT_INFORMATION_LENGTH);
        buffer.putShort((short) x).putShort((short) y).putShort((short) width).putShort((short) height);
        buffer.putInt(VncConstants.CONTEXINFOENCODING);
        buffer.putInt(appId);
        buffer.putShort((short) appTrustLevel).putShort((short) contentTrustLevel);
        buffer.putInt(appCategory).putInt(contentCategory);
        buffer.putInt(0);
        return buffer.array();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(appId);
        parcel.writeInt(appCategory);
        parcel.writeInt(contentCategory);
        parcel.writeInt(appTrustLevel);
        parcel.writeInt(contentTrustLevel);
        parcel.writeInt(x);
        parcel.writeInt(y);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(majorVersion);
        parcel.writeInt(minorVersion);
    }
}
