/*
 * Obtains Bluetooth headset and A2DP profile proxies, keeps one of each, and sends event 21 to
 * listeners when a proxy arrives while the other is held. Proxies are requested at construction
 * and again each time a broadcast reports a device connected on either profile, so the event can
 * fire more than once. unregister closes both proxies and removes the receiver, and the registered
 * flag makes a second call skip unregisterReceiver.
 */
package com.htc.mirrorlinkserver.cdbserver.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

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
	 * Asks the adapter for the HFP (headset) and A2DP profiles and registers for their connection
	 * changes: a device connecting on either profile asks for that profile again, so
	 * onServiceConnected tells the listeners once both are there.
	 */
	public ProfileConnector(Context context) {
		this.context = context;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(LOG_TAG, "Connection state changed: " + intent.getAction());
				// A missing EXTRA_STATE reads as -1, so only an explicit connected state triggers
				// a request; any action other than the headset one is the A2DP action, the only
				// other in the filter.
				if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
					connect(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())
							? BluetoothProfile.HEADSET : BluetoothProfile.A2DP);
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		context.registerReceiver(receiver, filter);
		registered = true;
		connect(BluetoothProfile.HEADSET);
		connect(BluetoothProfile.A2DP);
	}

	/**
	 * Does nothing without a default adapter, and the proxy arrives later through
	 * onServiceConnected on this object.
	 */
	private void connect(int profile) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.getProfileProxy(context, this, profile);
		}
	}

	private void close(int profile, BluetoothProfile proxy) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && proxy != null) {
			adapter.closeProfileProxy(profile, proxy);
		}
	}

	/**
	 * Unregister the receiver if it is registered and close the profile proxies
	 */
	public void unregister() {
		// The fields are nulled after closing, so a later call finds nothing to close and a new
		// proxy is not compared with a closed one.
		close(BluetoothProfile.HEADSET, headset);
		headset = null;
		close(BluetoothProfile.A2DP, a2dp);
		a2dp = null;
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
			// A different proxy object for the same profile is closed and replaced so only one
			// stays open, while the same object is kept without closing.
			if (headset != null && headset != proxy) {
				close(BluetoothProfile.HEADSET, headset);
			}
			headset = (BluetoothHeadset) proxy;			
				if (a2dp != null && headset != null) {
					// Both profiles are connected
					notifyEvent(21);
				}
			break;
		case BluetoothProfile.A2DP:
			if (a2dp != null && a2dp != proxy) {
				close(BluetoothProfile.A2DP, a2dp);
			}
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
