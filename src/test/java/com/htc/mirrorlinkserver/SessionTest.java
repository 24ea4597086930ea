/*
 * Drives a MirrorLink session through the phone's system and checks what it leaves behind. Each
 * test gets its own MirrorLinkStart, which sets up permissions, settings and bindable services.
 * The test sends broadcasts or clicks through it and runs the main looper until the expected state
 * appears. The cases cover bringing the session up, the permission request and the consent dialog,
 * stopping while a certificate run is counted, package changes, and a client connecting over the
 * keyguard. After every test the link is taken down so its services and servers do not outlive it.
 */
package com.htc.mirrorlinkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

/** The session from ACTION_START to ACTION_STOP, as the phone's system drives it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this constructor prepares the phone again
     * before every test method.
     */
    private final MirrorLinkStart phone = new MirrorLinkStart();

    @After
    public void linkDown() {
        // Runs even when a test fails, so ACTION_STOP is sent and every remaining service is
        // destroyed before the next test.
        phone.stop();
    }

    /**
     * The consent flag is read from the app's private preferences and counts as false until it has
     * been written.
     */
    private boolean consentRemembered() {
        return app.getSharedPreferences("com.htc.mirrorlinkserver", Context.MODE_PRIVATE)
                .getBoolean("connected_ml_client_once", false);
    }

    @Test
    public void actionStartBringsTheSessionUp() throws Exception {
        String url = phone.startSession();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("com.htc.mirrorlinkserver-PERMISSION_CHANNEL_ID"));
        assertNotNull(notifications.getNotificationChannel("com.htc.mirrorlinkserver-CONNECTED_CHANNEL_ID"));
        assertNotNull(shadowOf(phone.services.get(ForegroundService.class.getName()).get()).getLastForegroundNotification());
        // The running session is expected to hold exactly three service bindings at this point.
        assertEquals(3, shadowOf(app).getBoundServiceConnections().size());

        // The description URL is reported with an upper-case scheme and points at the loopback
        // address, because the interface defaults to lo.
        assertTrue(url, url.startsWith("HTTP://127.0.0.1:"));
        String description = HeadUnit.get(url);
        assertTrue(description.contains("urn:schemas-upnp-org:device:TmServerDevice:1"));

        // No head unit acts within 30 s: the sticky CONNECTION_STATE says TIMEDOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Registering a null receiver registers nothing and returns the current sticky
        // CONNECTION_STATE intent.
        Intent state = app.registerReceiver(null, new IntentFilter("com.htc.HTCMirrorLinkServer.CONNECTION_STATE"));
        // A state extra of 2 is expected, and IsConnected defaults to true so that a missing extra
        // fails the test.
        assertEquals(2, state.getIntExtra("state", -1));
        assertFalse(state.getBooleanExtra("IsConnected", true));
    }

    @Test
    public void withoutRecordAudioThePermissionIsAskedForFirst() {
        // Without RECORD_AUDIO the start must not create the server service, which the null lookup
        // below checks.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        phone.send(MirrorLinkStart.ACTION_START);
        phone.run(200);
        assertNull(phone.services.get(MirrorLinkServer.class.getName()));

        // The contentIntent of notification 1 is the user's tap; its saved intent opens the
        // consent screen.
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentIntent).getSavedIntent();
        Activity consent = Robolectric.buildActivity(UserConsentActivity.class, tap).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(consent).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants the permission first and then delivers a granted result for request code 1, as
        // the system does after the user allows it.
        consent.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(phone.runUntil(() -> MirrorLinkStart.descriptionUrl() != null, 30000));
    }

    @Test
    public void consentAllowedIsRemembered() {
        phone.startSession();
        // The server asked for the data-connection consent; the user allows it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(consentRemembered());
        // Before the click the flag is still false; the positive button should store it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is only done once the main looper runs.
        phone.run(100);
        assertTrue(consentRemembered());
        assertNotNull(phone.services.get(MirrorLinkServer.class.getName()));
    }

    @Test
    public void consentRefusedEndsTheSession() throws Exception {
        String url = phone.startSession();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.run(1000);

        assertFalse(consentRemembered());
        assertNull(phone.services.get(MirrorLinkServer.class.getName()));
        // The reported URL is lower-cased and parsed only to get its host and port.
        URI description = URI.create(url.toLowerCase());
        // A successful connect fails the test; only ConnectException, meaning nothing listens any
        // more, passes.
        try (Socket socket = new Socket(description.getHost(), description.getPort())) {
            throw new AssertionError("The UPnP server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void actionStopStopsTheServicesOnceIdle() {
        phone.startSession();
        // A certificate run ending mid-session leaves the session its foreground service.
        MirrorLinkConnectionReceiver.connectionCounter++;
        phone.send("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_COMPLETED");
        phone.run(500);
        // After that run completes, the session's foreground service is expected to remain.
        assertNotNull(phone.services.get(ForegroundService.class.getName()));
        MirrorLinkConnectionReceiver.connectionCounter++;
        phone.send(MirrorLinkStart.ACTION_STOP);
        phone.run(500);
        // A certificate run is still counted: the session stops, the server service stays.
        assertEquals(3, shadowOf(app).getUnboundServiceConnections().size());
        assertNotNull(phone.services.get(MirrorLinkServer.class.getName()));
        assertNull(phone.services.get(ForegroundService.class.getName()));

        phone.send("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_COMPLETED");
        phone.run(500);
        // After the second completion the counter is expected back at zero and the server service
        // gone.
        assertEquals(0, MirrorLinkConnectionReceiver.connectionCounter);
        assertNull(phone.services.get(MirrorLinkServer.class.getName()));
    }

    @Test
    public void packageChangesWhileServingRestoreTheCounter() {
        phone.startSession();
        // Each package change is sent with a package URI, and the counter must return to zero
        // within ten seconds before the next change is sent.
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED}) {
            app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.navi")));
            phone.run(200);
            assertTrue(action, phone.runUntil(() -> MirrorLinkConnectionReceiver.connectionCounter == 0, 10000));
        }
        // The package changes must not end the session.
        assertNotNull(phone.services.get(MirrorLinkServer.class.getName()));
    }

    @Test
    public void aClientConnectingOverTheKeyguardShowsLockActivity() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(android.app.KeyguardManager.class));
        // Locks the keyguard before any client connects.
        keyguard.setKeyguardLocked(true);

        // The AppURI element of the LaunchApplication answer gives the VNC server's address.
        String vnc = HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", "0x80000001", "ProfileID", "0"), "AppURI");
        URI uri = URI.create(vnc.toLowerCase());
        // Opening a socket to that host and port is the client connecting; within ten seconds the
        // last activity shown must be LockActivity.
        try (Socket client = new Socket(uri.getHost(), uri.getPort())) {
            assertTrue(phone.runUntil(() -> !phone.activities.isEmpty()
                    && phone.activities.get(phone.activities.size() - 1) instanceof LockActivity, 10000));
        }
        int flags = phone.activities.get(phone.activities.size() - 1).getWindow().getAttributes().flags;
        // The LockActivity window must carry FLAG_SHOW_WHEN_LOCKED so that it shows over the
        // locked keyguard.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}
