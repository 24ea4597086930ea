/*
 * Asks the user for microphone access or for consent to a data connection, then starts or stops
 * the MirrorLink session by broadcasting to MirrorLinkConnectionReceiver. onCreate reads which of
 * the two to do and takes the rationale flag before any request is made, onStart picks the path,
 * and onRequestPermissionsResult handles the answer for request code 1. A grant broadcasts the
 * start action, consent is stored as connected_ml_client_once and refusal broadcasts the stop
 * action. The activity stays open while a dialog waits on the user.
 */
package com.htc.mirrorlinkserver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.htc.lib1.strings.TextInfo;
import com.htc.lib1.strings.ValueListener;
import com.htc.lib1.cc.d.c;

public class UserConsentActivity extends Activity {
	private boolean isPermissionRequest = false;
	/**
	 * Read once in onCreate, before any request, so a denial where both this and a fresh check are
	 * false is treated as a disabled permission.
	 */
	private boolean shouldShowRationale = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved bundle means no saved view state is restored when the
		// activity is recreated.
		super.onCreate(null);
		setContentView(R.layout.main_lockview);

		// True takes the microphone permission path in onStart, false shows the consent lock view.
		isPermissionRequest = getIntent().getBooleanExtra("is_permission_request", false);

		// Below API 23 the flag stays false, as the runtime permission calls only exist from M on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
		}

		c.a(this, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// An empty result array leaves the activity open without starting or finishing
			// anything.
			if (grantResults.length > 0) {
				switch (requestCode) {
					// Code 1 matches both requestPermissions calls in onStart; other codes are
					// ignored.
					case 1:
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							sendBroadcast(new Intent("com.htc.HTCMirrorLinkServer.ACTION_START", null,
									this, MirrorLinkConnectionReceiver.class));
							finish();
						} else {
							// Example: a first request denied with no rationale before or after
							// lands here and offers the settings dialog instead of asking again.
							if (!shouldShowRationale &&
									!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
								// Permission is disabled.
								com.htc.lib1.cc.widget.c.a_2 permissionDisableDialog =
										new com.htc.lib1.cc.widget.c.a_2(this);
								permissionDisableDialog.a(getResources().getString(R.string.app_name));
								permissionDisableDialog.b(String.format(
										getResources().getString(R.string.grant_permission_from_settings),
										getResources().getString(R.string.permission_microphone),
										getResources().getString(R.string.app_name)));

								permissionDisableDialog.a(R.string.grant_permission_settings,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Opens this app's details screen in system
												// settings; the activity is not finished, so it
												// stays behind the settings screen.
												startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
														Uri.parse("package:" + getPackageName())));
											}
										}
								);

								permissionDisableDialog.b(R.string.grant_permission_close,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										}
								);

								Dialog dialog = permissionDisableDialog.a();
								dialog.show();
							} else {
								// The denial can still be asked about again, so the activity just
								// closes and the session is not started.
								finish();
							}
						}
						break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		Log.i("UserConsentActivity", "onStart()");

		super.onStart();
		// Check permission before showing the lock view.
		if (isPermissionRequest) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Already granted: start at once and return, so no dialog or request follows.
				if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
						PackageManager.PERMISSION_GRANTED) {
					sendBroadcast(new Intent("com.htc.HTCMirrorLinkServer.ACTION_START", null,
							this, MirrorLinkConnectionReceiver.class));
					finish();
					return;
				}

				// The request is only sent after the user presses OK on the rationale dialog.
				if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
					// Explain to user why we need this permission and then request.
					com.htc.lib1.cc.widget.c.a_2 permissionDialog =
							new com.htc.lib1.cc.widget.c.a_2(this);
					permissionDialog.a(getResources().getString(R.string.app_name));
					permissionDialog.b(String.format(getResources().getString(R.string.perm_rationale),
							getResources().getString(R.string.permission_record_audio)));
					permissionDialog.a(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
										1);
							}
						}
					});
					Dialog dialog = permissionDialog.a();
					dialog.show();
				} else {
					requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
							1);
				}
			}
		} else {
			TextInfo dialogInfo =
					new TextInfo(getString(android.R.string.dialog_alert_title));
			// Show the lock view
			com.htc.lib1.b.a_2.a(this,
					new ValueListener() {

						@Override
						public void onValue(int value) {
							// Only 1 counts as consent; any other value sends ACTION_STOP to end
							// the session.
							if (value ==
									1) {
								Log.d("UserConsentActivity", "The user allows the data connection.");
								SharedPreferences.Editor editor = getSharedPreferences(
										"com.htc.mirrorlinkserver", Context.MODE_PRIVATE).edit();
								editor.putBoolean("connected_ml_client_once", true);
								editor.apply();
							} else {
								Log.d("UserConsentActivity", "The user doesn't allow the data connection.");
								//finish the ML session
								Intent intent = new Intent(UserConsentActivity.this, MirrorLinkConnectionReceiver.class);
								intent.setAction("com.htc.HTCMirrorLinkServer.ACTION_STOP");
								sendBroadcast(intent);
							}
							finish();
						}
					},
					dialogInfo);
		}
	}
}
