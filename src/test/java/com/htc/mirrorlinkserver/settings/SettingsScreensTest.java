/*
 * Drives the settings screens end to end under Robolectric, as a user would. The test installs two
 * apps, starts a session against a local certificate server, opens the settings activity and taps
 * rows. The listen helper appends the action of each matching local broadcast to a shared list.
 * Each wait polls that list through phone.runUntil with a timeout. Every step relies on the state
 * the previous step left, so the order of installs, listens, taps and waits must stay as written.
 */
package com.htc.mirrorlinkserver.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.mirrorlinkserver.MirrorLinkStart;
import com.htc.mirrorlinkserver.R;
import com.htc.mirrorlinkserver.certhandler.CertUtils;
import com.htc.mirrorlinkserver.host.CertificateServer;
import com.htc.mirrorlinkserver.host.MirrorLinkApps;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screens as the user sees them after the first run: preferences, app list, certificate detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CertificateServer server = CertificateServer.start();
    private final MirrorLinkStart phone = new MirrorLinkStart();
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void linkDown() {
        phone.stop();
        server.reset();
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent through that manager reach the
     * list. Each matching action is appended, repeats included.
     */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The cast is unchecked: an id naming a view that is not a TextView throws ClassCastException,
     * and an id with no view gives a NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row at the position, as the user does. */
    private static void tap(ListView list, int position) {
        // getChildAt indexes only the children laid out on screen, so the adapter position is
        // shifted by the first visible position. For example, position 4 with first visible
        // position 2 taps child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void theScreensShowAndDriveTheCertificates() {
        MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        String radio = MirrorLinkApps.install(app, "com.example.radio", "Radio", 2, "ACMS");
        // The server answers the radio app with error 800 until it is set back to 0 further down.
        server.error(radio, 800);
        // Registered before the session starts, so a broadcast sent early is still recorded.
        listen("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE", "com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_ALL_DONE",
                "com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE");
        phone.startSession();
        assertTrue(phone.runUntil(() -> broadcasts.contains("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE"), 30000));

        phone.show(new Intent(app, SettingsActivity.class));
        // The activity just shown is the last entry in phone.activities.
        SettingsActivity settings = (SettingsActivity) phone.activities.get(phone.activities.size() - 1);
        // Lets the activity add its fragment before the fragment is looked up by the content id.
        phone.run(500);
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The info summary must end with the device UUID derived from the application, preceded by
        // a line break.
        assertTrue(preferences.findPreference("ml_info").getSummary().toString().endsWith("Server ID:\n" + CertUtils.deriveDeviceUuid(app)));
        // Not a test build: the root certificate choice and the revocation check stay disabled.
        assertFalse(preferences.findPreference("ml_root_certificate").isEnabled());
        assertFalse(preferences.findPreference("ml_revocation_check").isEnabled());

        // The server has the radio app's certificate now; the user downloads all certificates.
        server.error(radio, 0);
        ListView rows = settings.findViewById(android.R.id.list);
        // Row 4 is the one whose progress views are read below, once the download-all broadcast
        // arrives.
        tap(rows, 4);
        assertTrue(phone.runUntil(() -> broadcasts.contains("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_ALL_DONE"), 20000));
        phone.run(200);
        View download = rows.getChildAt(4 - rows.getFirstVisiblePosition());
        // 2/2 counts both installed apps, since the radio app's error is cleared before the tap.
        assertEquals("2/2", text(download, R.id.progress_text));
        assertEquals(View.INVISIBLE, download.findViewById(R.id.progress_layout).getVisibility());

        // The certification viewer lists both apps, certified.
        tap(rows, 5);
        phone.run(500);
        ListView apps = settings.findViewById(R.id.app_list_view);
        // Two rows, one per app installed at the start.
        assertEquals(2, apps.getCount());
        View navi = apps.getChildAt(0);
        assertEquals("Navi", text(navi, R.id.app_name));
        // Installed with version 3, shown as 3.0.
        assertEquals("version 3.0", text(navi, R.id.app_version));
        assertEquals("Certified", text(navi, R.id.app_cert_failed_reason));
        assertEquals("Certified", text(apps.getChildAt(1), R.id.app_cert_failed_reason));

        // Its detail: status, expiry dates, entities, and the revocation check button.
        tap(apps, 0);
        phone.run(500);
        assertEquals("Certified", text(settings.findViewById(android.R.id.content), R.id.cert_validation_content));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.non_restricted_use_expire_date).getVisibility());
        ListView entities = settings.findViewById(R.id.cert_entities);
        assertEquals("ACMS", text(entities.getChildAt(0), R.id.entity_title));
        Button check = settings.findViewById(R.id.cert_download);
        assertEquals("Revocation check", check.getText().toString());
        check.performClick();
        assertTrue(phone.runUntil(() -> broadcasts.contains("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE"), 20000));
        phone.run(200);
        // The revocation check button stays visible once the check is done.
        assertEquals(View.VISIBLE, check.getVisibility());
    }
}
