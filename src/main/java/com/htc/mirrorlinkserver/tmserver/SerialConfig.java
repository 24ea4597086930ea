/*
 * Parcelable serial-port settings made of a port name and separate read and write baud rates,
 * which can be copied or passed across a Parcel in a fixed order.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.os.Parcel;
import android.os.Parcelable;

public class SerialConfig implements Parcelable {

    public static Parcelable.Creator<SerialConfig> CREATOR = new Parcelable.Creator<SerialConfig>() {
        @Override
        public SerialConfig createFromParcel(Parcel source) {
            return new SerialConfig(source);
        }

        @Override
        public SerialConfig[] newArray(int size) {
            return new SerialConfig[size];
        }
    };

    private String portName = null;
    private int readBaud = 0;
    private int writeBaud = 0;

    /**
     * The defaults are port name "99", read 4800 baud and write 9600 baud.
     */
    public SerialConfig() {
        portName = "99";
        readBaud = 4800;
        writeBaud = 9600;
    }

    /**
     * Reads a string and then two ints, in the same order writeToParcel writes them; the ints
     * carry no tags, so swapping either order swaps the read and write baud.
     */
    private SerialConfig(Parcel parcel) {
        portName = parcel.readString();
        readBaud = parcel.readInt();
        writeBaud = parcel.readInt();
    }

    /**
     * sc must be non-null.
     */
    public SerialConfig(SerialConfig sc) {
        portName = sc.portName;
        readBaud = sc.readBaud;
        writeBaud = sc.writeBaud;
    }

    public String getPortName() {
        return portName;
    }

    public void setReadBaud(int readBaud) {
        this.readBaud = readBaud;
    }

    /**
     * A null name is ignored and the earlier one kept, while the baud setters accept any int.
     */
    public void setPortName(String portName) {
        if (portName != null) {
            this.portName = portName;
        }
    }

    public int getReadBaud() {
        return readBaud;
    }

    public void setWriteBaud(int writeBaud) {
        this.writeBaud = writeBaud;
    }

    public int getWriteBaud() {
        return writeBaud;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(portName);
        parcel.writeInt(readBaud);
        parcel.writeInt(writeBaud);
    }
}
