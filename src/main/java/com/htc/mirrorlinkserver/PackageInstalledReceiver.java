package com.htc.mirrorlinkserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A receiver, to receive intent broadcasted when a package is installed.
 */
public class PackageInstalledReceiver extends BroadcastReceiver {
	/** Tag for logs */
	private static final String LOG_TAG = "[MirrorLinkServer]"
			+ PackageInstalledReceiver.class.getSimpleName();
	
	/**
	 * On package install, increments the connection counter and passes the
	 * intent on to MirrorLinkConnectionReceiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Guards the equals call below against a missing action.
		if (intent == null || intent.getAction() == null) {
			Log.e(LOG_TAG, "Invalid intent");
			return;
		}

		Log.i(LOG_TAG, "PackageInstalledReceiver Received::" + intent);

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // Raises the counter that MirrorLinkServer lowers on PACKAGE_UPDATE_COMPLETED, so each
            // install expects one matching completion.
            MirrorLinkConnectionReceiver.connectionCounter++;
            Log.d(LOG_TAG, "Counter : "+ MirrorLinkConnectionReceiver.connectionCounter);
			MirrorLinkConnectionReceiver.startServerSession(context, intent);
		}
	}
}
