package com.htc.mirrorlinkserver.cdbserver.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.htc.mirrorlinkserver.cdbserver.common.EventNotifier;

public class ProfileConnector extends EventNotifier implements BluetoothProfile.ServiceListener
{
	private static final String LOG_TAG = "[MirrorLinkServer]" + ProfileConnector.class.getSimpleName();

	private Context context;
	private BroadcastReceiver receiver;
	private BluetoothHeadset headset;
	private BluetoothA2dp a2dp;
	private boolean registered;

	/**
	 * Unregister the receiver if it is registered
	 */
	public void unregister() {
		if(registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	@Override
	public void onServiceConnected(int profile,
	    BluetoothProfile proxy) {
		switch (profile) {
		case BluetoothProfile.HEADSET:
			headset = (BluetoothHeadset) proxy;			
				if (a2dp != null && headset != null) {
					// Both profiles are connected
					notifyEvent(21);
				}
			break;
		case BluetoothProfile.A2DP:
			a2dp = (BluetoothA2dp) proxy;
				if (a2dp != null && headset != null) {
					// Both profiles are connected
					notifyEvent(21);
				}
			break;
		default:
			break;
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {

	}
}
