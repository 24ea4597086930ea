/*
 * Preference screen for the server's settings and certificate actions. `onCreate` loads the XML
 * and fills in summaries for server info, the root certificate and the revocation expiry time. It
 * tags two `ProgressBarPreference` items with action codes and forwards clicks on the viewer item
 * to `CertViewerListener`. A receiver refreshes the expiry summary whenever the check of all
 * revocations finishes. Between `onResume` and `onPause` the fragment listens to the default
 * shared preferences and reacts to root-certificate and develop-mode changes. `context` comes from
 * `onAttach` and must be set before `onCreate` uses it.
 */
package com.htc.mirrorlinkserver.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.mirrorlinkserver.MirrorLinkServer;
import com.htc.mirrorlinkserver.R;
import com.htc.mirrorlinkserver.certhandler.CertHandler;
import com.htc.mirrorlinkserver.certhandler.CertUtils;

public class SettingsPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "[MirrorLinkServer]" + SettingsPreferenceFragment.class.getSimpleName();

	private Context context;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * May be null; the click handler checks it before calling.
	 */
	private CertViewerListener viewerListener;
	private SharedPreferences prefs = null;

	public interface CertViewerListener {
		public void onViewCertificate();
	}


	/**
	 * Registered in `onCreate` and removed in `onDestroy`, so it also updates the summary while
	 * the fragment is paused.
	 */
	private BroadcastReceiver revocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action == null || action.isEmpty())
					return;

				Log.d(TAG, "onReceive : " + action);

				if (action.equals("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE")) {

					Preference revocationDate = findPreference("ml_revocation_alarm_expiry_time");
					revocationDate.setSummary(getExpiryTimeSummary());

				}
			}
		}
	};


	/**
	 * Shows the toast, then broadcasts the check-all request with `EXTRA_DEV_CHECK` set to true.
	 */
	private void sendDevCheckRequest() {
		Intent intent = new Intent("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK_ALL");
		intent.putExtra("EXTRA_DEV_CHECK", true);

		Toast.makeText(context, "Start downloading Dev ID certificates", Toast.LENGTH_SHORT).show();
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Builds a multi-line summary: vendor, app version and the derived device UUID. The version
	 * stays empty if the package lookup fails.
	 */
	private String getServerInfo() {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "Example Vendor\nversion " + versionName + "\nServer ID:\n" + CertUtils.deriveDeviceUuid(context);
	}

	/**
	 * Reads `expiry_time` in milliseconds only once a client has connected, and treats 0 as unset.
	 * In every other case it returns the fallback sentence.
	 */
	private String getExpiryTimeSummary() {
		String revocationDate = null;

		if (CertHandler.hasConnectedClient(context)) {
			// This local variable is `CertHandler`'s preference file, not the default preferences
			// held in the field.
			SharedPreferences prefs = context.getSharedPreferences(CertHandler.class.getName(), Context.MODE_PRIVATE);
			if (prefs.getLong("expiry_time", 0) != 0)
				revocationDate = DateUtils.formatDateTime(context, prefs.getLong("expiry_time", 0), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
		}

		return (revocationDate == null || revocationDate.isEmpty()) ? "This device has never been connected to a MirorrLink client" : revocationDate;
	}

	public void setViewerListener(CertViewerListener listener) {
		viewerListener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Relies on `onAttach` having already set `context`.
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		addPreferencesFromResource(R.xml.settings_preferences);

		// enable test case
		if (MirrorLinkServer.isTestBuild(getActivity().getPackageManager())) {
			findPreference("ml_root_certificate").setEnabled(true);
			findPreference("ml_revocation_check").setEnabled(true);
		}

		// Server Info
		Preference info = findPreference("ml_info");
		info.setSummary(getServerInfo());

		// Root Certificate
		Preference rootCertificate = findPreference("ml_root_certificate");
		SharedPreferences shared = getPreferenceManager().getSharedPreferences();
		// Falls back to "CCC" when nothing is stored.
		rootCertificate.setSummary(shared.getString("ml_root_certificate", "CCC"));

		// Revocation Check - ProgressBarPreference is using
		ProgressBarPreference revocationCheck = (ProgressBarPreference) findPreference("ml_revocation_check");
		// Each `ProgressBarPreference` gets its own code: 1 here and 2 for the download entry.
		revocationCheck.setAction(1);

		// Revocation Alarm Date
		Preference revocationDate = findPreference("ml_revocation_alarm_expiry_time");
		revocationDate.setSummary(getExpiryTimeSummary());

		// Download Certificate - ProgressBarPreference is using
		ProgressBarPreference downloadCert = (ProgressBarPreference) findPreference("ml_download_certificate");
		downloadCert.setAction(2);

		// View Certificates
		Preference viewCert = findPreference("ml_certification_viewer");
		viewCert.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (viewerListener != null)
					viewerListener.onViewCertificate();

				return true;
			}
		});

		// broadcast receiver
		IntentFilter intentFilter = new IntentFilter("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE");
		localBroadcastManager.registerReceiver(revocationReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		localBroadcastManager.unregisterReceiver(revocationReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "onSharedPreferenceChanged : " + key);
		// Only these two keys are acted on; any other key is just logged.
		if (key.equals("ml_root_certificate")) {
			Preference rootCertificate = findPreference("ml_root_certificate");
			rootCertificate.setSummary(sharedPreferences.getString(key, "CCC"));
		} else if (key.equals("ml_develop_mode")) {
			// Reads true if the key is absent. Turning the mode on requests the dev check; turning
			// it off asks for dev ID certificates to be invalidated.
			boolean enabled = sharedPreferences.getBoolean("ml_develop_mode", true);
			if (enabled) {
				sendDevCheckRequest();
			} else {
				Intent intent = new Intent("com.htc_mirrorlinkserver.intent.INVALIDATE_DEV_ID_CERT");
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}
}
