/*
 * Shows a preference screen for certificate, revocation-check and development-mode settings, and
 * turns changes to them into intents handed to d.a(...). The activity builds one SettingsFragment
 * in onCreate and keeps it so that the change listener and the permission callback can look up its
 * preferences. The listener is registered in onResume and removed in onPause, so changes are acted
 * on only while the screen is in the foreground. Turning development mode on needs
 * READ_PHONE_STATE on API 23 and above. Without that permission the box is unchecked and the
 * permission requested, and the download starts from onRequestPermissionsResult once it is
 * granted.
 */
package com.htc.mirrorlinkserver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.a.d;
import android.widget.Toast;

public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String logTag = "[MirrorLinkServer]" + SettingsActivity.class.getSimpleName();
    /**
     * Both fields stay null until onCreate runs, and onResume, onPause and the listener assume
     * they are set.
     */
    private SharedPreferences sharedPreferences = null;
    private PreferenceFragment preferenceFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        this.preferenceFragment = new SettingsFragment();
        // Replacing android.R.id.content makes the fragment fill the activity without a layout
        // file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, this.preferenceFragment).commit();
    }

    /**
     * Fragment showing the preferences
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // The two entries are enabled here only when MirrorLinkServer.a returns true;
            // otherwise they keep the enabled state given in the XML.
            if (MirrorLinkServer.a(getActivity().getPackageManager())) {
                findPreference("mirrorlink_root_certificate").setEnabled(true);
                findPreference("mirrorlink_revocation_check").setEnabled(true);
            }

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            // "CCC" is shown when no root certificate value has been stored yet.
            findPreference("mirrorlink_root_certificate").setSummary(
                sharedPreferences.getString("mirrorlink_root_certificate", "CCC"));

            // call Revocation check
            final Preference mPref0 = findPreference("mirrorlink_revocation_check");
            mPref0.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity act = getActivity();

                    // getActivity returns null once the fragment is detached, so nothing is sent
                    // in that case.
                    if (null != act) {
                        Toast.makeText(act.getApplicationContext(), "Start the revocation check", Toast.LENGTH_SHORT).show();

                        Intent i = new Intent("com.htc_mirrorlinkserver.intent.START_REVOCATION_CHECK");
                        d.a(act.getApplicationContext()).a(i);
                    }

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Runtime permissions exist only from API 23, so older devices return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the permission dialog is dismissed without a choice.
                // The result arrives before onResume while the listener is unregistered, so the
                // download starts here after the box is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    ((CheckBoxPreference) preferenceFragment.findPreference(
                        "mirrorlink_development_mode")).setChecked(true);
                    downloadDevIdCertificates();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("mirrorlink_root_certificate")) {
            this.preferenceFragment.findPreference(key).setSummary(sharedPreferences.getString(key, "CCC"));
        } else if (key.equals("mirrorlink_development_mode")) {
            // The default of true applies only when the key has no stored value.
            boolean isDevMode = sharedPreferences.getBoolean(key, true);
            if (isDevMode) {
                if (Build.VERSION.SDK_INT >= 23 && this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 matches case 1 in onRequestPermissionsResult. Unchecking the
                    // box stores false, which calls this listener again and takes the else branch
                    // below.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                    ((CheckBoxPreference) preferenceFragment.findPreference("mirrorlink_development_mode")).setChecked(false);
                } else {
                    downloadDevIdCertificates();
                }
            } else {
                d.a(this).a(new Intent("com.htc_mirrorlinkserver.intent.INVALIDATE_DEV_ID_CERT"));
            }
        }
    }

    /**
     * Reuses the revocation-check action; the DevCheck extra set to true is the only difference
     * from the intent that the fragment's button sends.
     */
    private void downloadDevIdCertificates() {
        Intent i = new Intent("com.htc_mirrorlinkserver.intent.START_REVOCATION_CHECK");
        i.putExtra("DevCheck", true);

        Toast.makeText(this.getApplicationContext(), "Start downloading Dev ID certificates", Toast.LENGTH_SHORT).show();

        d.a(SettingsActivity.this).a(i);
    }
}
