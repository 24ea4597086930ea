package com.htc.mirrorlinkserver.tmserver;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Class which extract Bluetooth information.
 */
public class BluetoothInfo {
	private static Context context = null;

	/**
	 * Gets current bluetooth address without colons.
	 * 
	 * @return bluetooth address
	 */
	public static String getBluetoothAddress() {
		// Returns null until a context is set, and when there is no adapter or address. The
		// context serves only as this guard. Example: "00:11:22:33:44:55" becomes "001122334455".
		String address = null;

		if (context != null) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) {
				address = bluetoothAdapter.getAddress();
				if (address != null) {
					address = address.replace(":", "");
				}
			}
		}

		return address;
	}

	/**
	 * Sets application context.
	 * 
	 * @param applicationContext
	 *            application context
	 */
	public static void setContext(Context applicationContext) {
		context = applicationContext;
	}
}
