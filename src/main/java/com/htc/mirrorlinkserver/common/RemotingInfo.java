/*
 * Holds remoting settings (protocol name, host, authentication token, and transmit and receive
 * baud rates) and moves them across IPC as a Parcelable. The defaults of protocol "NONE", 4800
 * transmit and 9600 receive apply only to objects built with the public constructor. The Parcel
 * constructor overwrites all five fields with the values read, in the same order writeToParcel
 * writes them.
 */
package com.htc.mirrorlinkserver.common;

import android.os.Parcel;
import android.os.Parcelable;

public class RemotingInfo implements Parcelable {


	public static Parcelable.Creator<RemotingInfo> CREATOR = new Parcelable.Creator<RemotingInfo>() {

		@Override
		public RemotingInfo createFromParcel(Parcel source) {
			return new RemotingInfo(source);
		}

		@Override
		public RemotingInfo[] newArray(int size) {
			return new RemotingInfo[size];
		}		
	};

	private String protocol = "NONE";
	private String host = null;
	private String authToken = null;
	/**
	 * The baud rates are plain ints, and their setters accept any value without a range check.
	 */
	private int txBaudRate = 4800;
	private int rxBaudRate = 9600;

	public RemotingInfo() {
	}
	private RemotingInfo(Parcel source) {
		protocol = source.readString();
		host = source.readString();
		authToken = source.readString();
		txBaudRate = source.readInt();
		rxBaudRate = source.readInt();
	}

	public String getProtocol() {
		return protocol;
	}

	public void setTxBaudRate(int txBaudRate) {
		this.txBaudRate = txBaudRate;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setRxBaudRate(int rxBaudRate) {
		this.rxBaudRate = rxBaudRate;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getAuthToken() {
		return authToken;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public int getTxBaudRate() {
		return txBaudRate;
	}
	
	public int getRxBaudRate() {
		return rxBaudRate;
	}
	
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(protocol);
		dest.writeString(host);
		dest.writeString(authToken);
		dest.writeInt(txBaudRate);
		dest.writeInt(rxBaudRate);

	}
}
