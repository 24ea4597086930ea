/*
 * Drives the server's Common API end to end under Robolectric, the way one installed and certified
 * app would use it, while a simulated head unit talks to the same session over SOAP, VNC and CDB.
 * Each test calls start() first, which installs the app, waits for the certificate check and binds
 * the service. Most tests then call establish() so the session counts as up, and some connect a
 * VNC client. The app's listener stubs only append text to a shared list, and the helper heard()
 * polls that list while the phone's loop runs. linkDown() closes the VNC client if one was opened,
 * stops the phone and resets the certificate server after each test.
 */
package com.htc.mirrorlinkserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.mirrorlinkserver.cdbserver.CdbClient;
import com.htc.mirrorlinkserver.host.CertificateServer;
import com.htc.mirrorlinkserver.host.MirrorLinkApps;
import com.htc.mirrorlinkserver.host.ShadowInputSystem;
import com.htc.mirrorlinkserver.vncserver.VncClient;
import com.mirrorlink.android.commonapi.ICertificationListener;
import com.mirrorlink.android.commonapi.ICertificationManager;
import com.mirrorlink.android.commonapi.ICommonAPIService;
import com.mirrorlink.android.commonapi.IConnectionListener;
import com.mirrorlink.android.commonapi.IConnectionManager;
import com.mirrorlink.android.commonapi.IContextListener;
import com.mirrorlink.android.commonapi.IContextManager;
import com.mirrorlink.android.commonapi.IDataServicesListener;
import com.mirrorlink.android.commonapi.IDeviceInfoListener;
import com.mirrorlink.android.commonapi.IDeviceInfoManager;
import com.mirrorlink.android.commonapi.IDeviceStatusListener;
import com.mirrorlink.android.commonapi.IDeviceStatusManager;
import com.mirrorlink.android.commonapi.IDisplayListener;
import com.mirrorlink.android.commonapi.IDisplayManager;
import com.mirrorlink.android.commonapi.IEventMappingListener;
import com.mirrorlink.android.commonapi.IEventMappingManager;
import com.mirrorlink.android.commonapi.INotificationListener;
import com.mirrorlink.android.commonapi.INotificationManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Common API as a certified MirrorLink app (com.example.navi, its certificate from the
 * certificate server stand-in) uses it: it binds the server, gets the managers with its own
 * listeners and works with the live session, the head unit's UPnP, VNC and CDB clients on the
 * other side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowInputSystem.class)
public class CommonApiTest {
    private static final String NAVI = "com.example.navi";
    /** The appID the session gives the app, its first MirrorLink app. */
    private static final int NAVI_ID = 0x00000001;
    /**
     * The head unit sends this client profile in SetClientProfile. Its friendly name "My Car",
     * version 1.2, maxActions 3 and title limit 40 are the values the device info and notification
     * tests later read back.
     */
    private static final String PROFILE = "<clientProfile><clientID>Car-1</clientID><friendlyName>My Car</friendlyName>"
            + "<manufacturer>Acme</manufacturer><modelName>Dash</modelName><modelNumber>D-7</modelNumber>"
            + "<notification><notiUiSupport>true</notiUiSupport><maxActions>3</maxActions><actionNameMaxLength>20</actionNameMaxLength>"
            + "<notiTitleMaxLength>40</notiTitleMaxLength><notiBodyMaxLength>200</notiBodyMaxLength></notification>"
            + "<mirrorLinkVersion><majorVersion>1</majorVersion><minorVersion>2</minorVersion></mirrorLinkVersion></clientProfile>";

    /**
     * JUnit builds a new instance for each test method, so every test gets its own certificate
     * server, phone and heard list, and no state carries over from one test to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CertificateServer server = CertificateServer.start();
    private final MirrorLinkStart phone = new MirrorLinkStart();
    /** What the app's listeners heard, in order. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Set by start() from the install so the certification test can later revoke exactly this
     * app's certificate on the server.
     */
    private String naviCertificateId;
    private HeadUnit headUnit;
    private ICommonAPIService api;
    private VncClient client;

    @After
    public void linkDown() throws IOException {
        // The client stays null in tests that never call connectVnc(), so it is closed only when
        // one was opened.
        if (client != null) {
            client.close();
        }
        phone.stop();
        server.reset();
    }

    /**
     * The app installed, the session up with the app's certificate checked, and the app bound to
     * the server's Common API.
     */
    private void start() {
        // Installs the app as version 3 with an ACMS certificate, before the session starts, so
        // the session finds a certified app.
        naviCertificateId = MirrorLinkApps.install(app, NAVI, "Navi", 3, "ACMS");
        // A one-element array lets the anonymous receiver set a flag that the polling lambda can
        // then read.
        boolean[] ready = new boolean[1];
        // The receiver is registered before startSession() so that a READY_FOR_SHOW_CERTIFICATE
        // broadcast sent early in startup cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready[0] = true;
            }
        }, new IntentFilter("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE"));
        // The head unit is wrapped around whatever startSession() returns, and every later SOAP,
        // launch and profile call goes through it.
        headUnit = new HeadUnit(phone.startSession());
        // Allows up to 30 seconds of the phone's loop for the certificate check; if the broadcast
        // never comes, the test fails here.
        assertTrue(phone.runUntil(() -> ready[0], 30000));

        // Bound only after the ready broadcast, so every test's api calls see a session whose
        // certificates have been checked.
        api = phone.commonApi();
    }

    /** The head unit reads the app list first, which establishes the session. */
    private void establish() throws IOException {
        headUnit.soap("TmApplicationServer", "GetApplicationList", "AppListingFilter", "*", "ProfileID", "0");
    }

    private String launch(int appId) throws IOException {
        // The ID is formatted as eight uppercase hex digits, so NAVI_ID gives "0x00000001" and
        // 0x80000001 gives "0x80000001", and the AppURI value is read from the response.
        return HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", String.format("0x%08X", appId), "ProfileID", "0"), "AppURI");
    }

    /** A VNC client with a 400x240 ARGB888 display, past its first two updates. */
    private void connectVnc() throws IOException {
        // Launching 0x80000001 returns the URI the VNC client connects to, and the handshake,
        // setup and listen calls follow in that order.
        client = new VncClient(launch(0x80000001));
        client.handshake();
        client.setUp(400, 240, true);
        client.listen();
        // Two non-incremental updates are awaited so that later tests start from a client that has
        // already received full frames.
        update(false);
        update(false);
    }

    private void update(boolean incremental) throws IOException {
        // The count is taken before the request, so only an update that arrives after it satisfies
        // the wait.
        int count = client.updates;
        client.request(incremental);
        // Fails the test if no new update comes within 10 seconds.
        assertTrue(phone.runUntil(() -> client.updates > count, 10000));
    }

    private boolean heard(String event) {
        // Uses contains, so an event heard at any earlier point in the test also counts. The list
        // never shrinks, and each check only proves the event happened at least once.
        return phone.runUntil(() -> heard.contains(event), 10000);
    }

    private static String rect(Bundle rect) {
        // Formats a rect bundle as "X,Y,WIDTH,HEIGHT". For example, X 0, Y 0, WIDTH 100 and HEIGHT
        // 120 give "0,0,100,120", matching the strings the context listener adds.
        return rect.getInt("X") + "," + rect.getInt("Y") + "," + rect.getInt("WIDTH") + "," + rect.getInt("HEIGHT");
    }

    @Test
    public void theServiceHandsOutItsManagers() throws Exception {
        start();
        // The service reports API level 1.
        assertEquals(1, api.getCommonAPIServiceApiLevel());
        // The app reports that it has started before it asks for any manager.
        api.applicationStarted(NAVI, 1);
        // A null listener is accepted for every manager.
        assertNotNull(api.getCertificationManager(NAVI, null));
        assertNotNull(api.getContextManager(NAVI, null));
        assertNotNull(api.getDataServicesManager(NAVI, null));
        assertNotNull(api.getDeviceInfoManager(NAVI, null));
        assertNotNull(api.getDeviceStatusManager(NAVI, null));
        assertNotNull(api.getDisplayManager(NAVI, null));
        assertNotNull(api.getEventMappingManager(NAVI, null));
        assertNotNull(api.getNotificationManager(NAVI, null));
        // This connection manager is obtained without a listener. The same instance is compared
        // against the next request, which does pass one.
        IConnectionManager connection = api.getConnectionManager(NAVI, null);

        // Asked again, the app gets the same manager, which now tells the listener given last.
        assertSame(connection, api.getConnectionManager(NAVI, new IConnectionListener.Stub() {
            @Override
            public void onRemoteDisplayConnectionChanged(int state) {
            }

            @Override
            public void onAudioConnectionsChanged(Bundle connections) {
            }

            @Override
            public void onMirrorLinkSessionChanged(boolean established) {
                heard.add("session " + established);
            }
        }));
        // The session event can only come from the second listener, because the first request for
        // this manager passed none.
        establish();
        assertTrue(heard("session true"));
        api.applicationStopping(NAVI);

        // Asking for a manager with a null package name has to raise a RemoteException; returning
        // normally fails the test.
        try {
            api.getDisplayManager(null, null);
            fail("A manager without the app's package name");
        } catch (RemoteException expected) {
        }
    }

    @Test
    public void connectionsFollowTheSessionTheVncClientAndTheAudio() throws Exception {
        start();
        IConnectionManager connection = api.getConnectionManager(NAVI, new IConnectionListener.Stub() {
            @Override
            public void onRemoteDisplayConnectionChanged(int state) {
                heard.add("remote displays " + state);
            }

            @Override
            public void onAudioConnectionsChanged(Bundle connections) {
                heard.add("media audio out " + connections.getInt("MEDIA_AUDIO_OUT"));
            }

            @Override
            public void onMirrorLinkSessionChanged(boolean established) {
                heard.add("session " + established);
            }
        });
        // Before establish(), the session reads as not established and there is no audio
        // connections bundle at all, not even an empty one.
        assertFalse(connection.isMirrorLinkSessionEstablished());
        assertNull(connection.getAudioConnections());

        establish();
        assertTrue(heard("session true"));
        assertTrue(connection.isMirrorLinkSessionEstablished());
        // With the session up but no VNC client yet, there are 0 remote displays and
        // MEDIA_AUDIO_OUT is 0.
        assertEquals(0, connection.getRemoteDisplayConnections());
        assertEquals(0, connection.getAudioConnections().getInt("MEDIA_AUDIO_OUT"));

        connectVnc();
        assertTrue(heard("remote displays 1"));
        assertEquals(1, connection.getRemoteDisplayConnections());

        // Launching app 0x80000002 is expected to change MEDIA_AUDIO_OUT to 2, both in the
        // listener's event and in the value polled afterwards.
        launch(0x80000002);
        assertTrue(heard("media audio out 2"));
        assertEquals(2, connection.getAudioConnections().getInt("MEDIA_AUDIO_OUT"));

        // The link goes down.
        phone.send(MirrorLinkStart.ACTION_STOP);
        // The stop action sent to the phone ends the session, so the listener hears false and the
        // polled state follows.
        assertTrue(heard("session false"));
        assertFalse(connection.isMirrorLinkSessionEstablished());
    }

    @Test
    public void deviceInfoIsTheClientsProfile() throws Exception {
        start();
        establish();
        IDeviceInfoManager info = api.getDeviceInfoManager(NAVI, new IDeviceInfoListener.Stub() {
            @Override
            public void onDeviceInfoChanged(Bundle deviceInfo) {
                heard.add("device info " + deviceInfo.getInt("VERSION_MAJOR") + "." + deviceInfo.getInt("VERSION_MINOR")
                        + " " + deviceInfo.getString("CLIENT_FRIENDLY_NAME"));
            }
        });
        // A client that has not said otherwise is MirrorLink 1.1.
        assertEquals(1, info.getMirrorLinkSessionVersionMinor());

        // Before this call the minor version is already 1 without any profile. After it, the
        // listener reports the profile's 1.2 and the friendly name "My Car".
        headUnit.soap("TmClientProfile", "SetClientProfile", "ProfileID", "0", "ClientProfile", PROFILE);
        assertTrue(heard("device info 1.2 My Car"));
        assertEquals(1, info.getMirrorLinkSessionVersionMajor());
        assertEquals(2, info.getMirrorLinkSessionVersionMinor());
        Bundle client = info.getMirrorLinkClientInformation();
        assertEquals("Car-1", client.getString("CLIENT_IDENTIFIER"));
        assertEquals("My Car", client.getString("CLIENT_FRIENDLY_NAME"));
        assertEquals("Acme", client.getString("CLIENT_MANUFACTURER"));
        assertEquals("Dash", client.getString("CLIENT_MODEL_NAME"));
        assertEquals("D-7", client.getString("CLIENT_MODEL_NUMBER"));
        // The server has no virtual keyboard of its own.
        assertFalse(info.getServerVirtualKeyboardSupport().getBoolean("AVAILABLE"));
    }

    @Test
    public void deviceStatusFollowsTheClientAndTheAppOpensTheMicrophone() throws Exception {
        start();
        establish();
        connectVnc();
        // The manager is requested after the VNC client is connected, so status changes made over
        // VNC reach it.
        IDeviceStatusManager status = api.getDeviceStatusManager(NAVI, new IDeviceStatusListener.Stub() {
            @Override
            public void onDriveModeChange(boolean driveMode) {
            }

            @Override
            public void onNightModeChanged(boolean nightMode) {
            }

            @Override
            public void onMicrophoneStatusChanged(boolean micInput) {
                heard.add("microphone " + micInput);
            }
        });
        assertFalse(status.isInDriveMode());

        // The client's drive mode and night mode on.
        client.deviceStatusRequest(3 << 16 | 3 << 6);
        // The request value is 3 << 16 | 3 << 6, which is 0x30000 | 0xC0 = 0x300C0. The client's
        // deviceStatus stays -1 until the server replies.
        assertTrue(phone.runUntil(() -> client.deviceStatus != -1, 5000));
        assertTrue(status.isInDriveMode());
        assertTrue(status.isInNightMode());
        assertFalse(status.isMicrophoneOn());

        // The app opens the microphone for voice input: the client's device status says so.
        assertTrue(status.setMicrophoneOpen(true, true));
        // Waits until bits 8 to 11 of the client's device status are all set, so (status >> 8) &
        // 0xF equals 0xF, before it checks the listener and the polled state.
        assertTrue(phone.runUntil(() -> (client.deviceStatus >> 8 & 0xF) == 0xF, 5000));
        assertTrue(heard("microphone true"));
        assertTrue(status.isMicrophoneOn());
    }

    @Test
    public void displayAndEventMappingFollowTheVncSession() throws Exception {
        start();
        establish();
        // Both listeners are registered before connectVnc(), so they hear the configuration that
        // the VNC setup produces.
        IDisplayManager display = api.getDisplayManager(NAVI, new IDisplayListener.Stub() {
            @Override
            public void onDisplayConfigurationChanged(Bundle configuration) {
                heard.add("display " + configuration.getInt("SERVER_PIXEL_WIDTH") + "x" + configuration.getInt("SERVER_PIXEL_HEIGHT"));
            }

            @Override
            public void onPixelFormatChanged(Bundle pixelFormat) {
                heard.add("pixel format " + pixelFormat.getInt("BITS_PER_PIXEL"));
            }
        });
        IEventMappingManager events = api.getEventMappingManager(NAVI, new IEventMappingListener.Stub() {
            @Override
            public void onEventConfigurationChanged(Bundle configuration) {
                heard.add("event configuration " + configuration.getInt("KNOB_KEY_SUPPORT"));
            }

            @Override
            public void onEventMappingChanged(Bundle mapping) {
                heard.add(String.format("event mapping 0x%08X 0x%08X", mapping.getInt("REMOTE_EVENT"), mapping.getInt("LOCAL_EVENT")));
            }
        });

        connectVnc();
        assertTrue(heard("pixel format 32"));
        assertTrue(heard("event configuration " + 0x0B));
        // The 320x470 screen fits the 400x240 display at 162x240.
        assertTrue(heard("display 162x240"));
        // SERVER_PIXEL_WIDTH is the fitted width, 162, while CLIENT_PIXEL_WIDTH is the 400 that
        // connectVnc() requested.
        Bundle configuration = display.getDisplayConfiguration();
        assertEquals(162, configuration.getInt("SERVER_PIXEL_WIDTH"));
        assertEquals(400, configuration.getInt("CLIENT_PIXEL_WIDTH"));
        assertEquals(150, configuration.getInt("MM_WIDTH"));
        assertEquals(255, display.getClientPixelFormat().getInt("GREEN_MAX"));
        assertEquals(0x1000, events.getEventConfiguration().getInt("DEVICE_KEY_SUPPORT"));
        // Until the client sends a mapping, getEventMappings() returns null rather than an empty
        // list.
        assertNull(events.getEventMappings());

        // The client maps knob 0's push to the Backward key.
        client.extension(6, ByteBuffer.allocate(8).putInt(0x30000008).putInt(0x3000020C).array());
        // Extension 6 carries two ints, which the listener receives as the remote event 0x30000008
        // and the local event 0x3000020C. The polled mapping list then holds that entry first.
        assertTrue(heard("event mapping 0x30000008 0x3000020C"));
        assertEquals(0x3000020C, events.getEventMappings().get(0).getInt("LOCAL_EVENT"));
    }

    @Test
    public void contextInformationGoesToTheClientAndItsBlockingToTheApp() throws Exception {
        start();
        establish();
        // The head unit launches the app, which comes to the front, and shows the phone's screen.
        launch(NAVI_ID);
        connectVnc();
        // By this point the app has been launched with NAVI_ID and the VNC client is connected, so
        // context information is tied to app ID 1.
        IContextManager context = api.getContextManager(NAVI, new IContextListener.Stub() {
            @Override
            public void onFramebufferBlocked(int reason, Bundle rect) {
                heard.add("framebuffer blocked " + reason + " " + rect(rect));
            }

            @Override
            public void onFramebufferUnblocked() {
                heard.add("framebuffer unblocked");
            }

            @Override
            public void onAudioBlocked(int reason) {
                heard.add("audio blocked " + reason);
            }

            @Override
            public void onAudioUnblocked() {
                heard.add("audio unblocked");
            }
        });

        // The app's map in the top left, handling its blocking itself: the updates carry it, the
        // rest of the screen as the app's too.
        Bundle rect = new Bundle();
        // A single 100x120 rect in the top left corner describes the map.
        rect.putInt("X", 0);
        rect.putInt("Y", 0);
        rect.putInt("WIDTH", 100);
        rect.putInt("HEIGHT", 120);
        Bundle map = new Bundle();
        map.putInt("APPLICATION_CATEGORY", 0x00010001);
        map.putInt("CONTENT_CATEGORY", 0x00010000);
        map.putBundle("RECT", rect);
        // The trailing true here and in the audio call are the flags for the app handling its own
        // blocking, as the comment above says.
        context.setFramebufferContextInformation(Collections.singletonList(map), true);
        context.setAudioContextInformation(true, new int[] {0x2}, true);
        // The context pseudo-rects ride on the next incremental update, which is why one update is
        // requested before they are checked.
        update(true);
        // There are two context rects, both for NAVI_ID: the first covers the whole 162x240 server
        // screen and the second the map.
        assertEquals(List.of(NAVI_ID, NAVI_ID), client.contextAppIds);
        assertArrayEquals(new int[] {0, 0, 162, 240, VncClient.CONTEXT_INFORMATION}, client.rects.get(0));
        assertArrayEquals(new int[] {0, 0, 100, 120, VncClient.CONTEXT_INFORMATION}, client.rects.get(1));

        // The client blocks the map for its application category, then lets it be again.
        client.extension(16, ByteBuffer.allocate(14).putShort((short) 0).putShort((short) 0).putShort((short) 100)
                .putShort((short) 120).putInt(NAVI_ID).putShort((short) 0x0002).array());
        // Extension 16 carries 14 bytes: four shorts x 0, y 0, width 100 and height 120 (8 bytes),
        // the int app ID (4) and the short reason 0x0002 (2). The listener reports that as reason
        // 2 and rect "0,0,100,120".
        assertTrue(heard("framebuffer blocked 2 0,0,100,120"));
        // The test drives two more incremental updates before it waits for the unblocked event.
        update(true);
        update(true);
        assertTrue(heard("framebuffer unblocked"));

        // The client mutes the app's audio stream, then unmutes it.
        client.extension(18, ByteBuffer.allocate(6).putInt(NAVI_ID).putShort((short) 0x0008).array());
        // Extension 18 carries 6 bytes, the int app ID and a short reason. The reason 0x0008
        // reaches the listener as "audio blocked 8".
        assertTrue(heard("audio blocked 8"));
        // The same message with reason 0 unblocks the audio.
        client.extension(18, ByteBuffer.allocate(6).putInt(NAVI_ID).putShort((short) 0).array());
        assertTrue(heard("audio unblocked"));
    }

    @Test
    public void certificationIsTheCallingAppsOwn() throws Exception {
        start();
        // start() alone is enough here, because certification does not need an established
        // session.
        ICertificationManager certification = api.getCertificationManager(NAVI, new ICertificationListener.Stub() {
            @Override
            public void onCertificationStatusChanged() {
                heard.add("certification changed");
            }
        });
        // The status, the entities and the per-entity information all come from the certificate
        // installed for NAVI in start().
        Bundle status = certification.getApplicationCertificationStatus();
        assertTrue(status.getBoolean("HAS_VALID_CERTIFICATE"));
        assertTrue(status.getBoolean("ADVERTISED_AS_CERTIFIEDAPP"));
        assertEquals("ACMS", certification.getApplicationCertifyingEntities());
        Bundle acms = certification.getApplicationCertificationInformation("ACMS");
        assertEquals("ACMS", acms.getString("ENTITY"));
        assertTrue(acms.getBoolean("CERTIFIED"));
        assertEquals("0x00000001", acms.getString("RESTRICTED"));
        assertEquals("0x00000002", acms.getString("NONRESTRICTED"));
        // An entity the app is not certified by yields an empty bundle, not null.
        assertTrue(certification.getApplicationCertificationInformation("CCC").isEmpty());
        // An app without a certificate has no status.
        assertTrue(api.getCertificationManager("com.example.other", null).getApplicationCertificationStatus().isEmpty());

        // The certificate is revoked, which an on-demand check finds.
        server.status(naviCertificateId, CertificateServer.REVOKED);
        // The receiver for the done broadcast is registered before the check is requested, so the
        // done broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add("check done");
            }
        }, new IntentFilter("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE"));
        // The check is requested with the app's package name as an extra, and it runs after the
        // server has marked the certificate revoked.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK").putExtra("EXTRA_PACKAGE_NAME", NAVI));
        assertTrue(heard("check done"));
        // Once the check is done, the app is no longer advertised as certified.
        assertFalse(advertised(certification));

        // A new version of the app comes with a valid certificate: the app is told.
        MirrorLinkApps.install(app, NAVI, "Navi", 4, "ACMS");
        // The PACKAGE_ADDED broadcast goes through the application context, not
        // LocalBroadcastManager, and it names the reinstalled package in its data URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NAVI)));
        assertTrue(heard("certification changed"));
        // The listener only hears that the status changed. Advertising may come later, so the test
        // polls for up to 20 seconds.
        assertTrue(phone.runUntil(() -> advertised(certification), 20000));
        // The install's certificate run has ended (a count left would keep the next session's server).
        assertTrue(phone.runUntil(() -> MirrorLinkConnectionReceiver.connectionCounter == 0, 5000));
    }

    private static boolean advertised(ICertificationManager certification) {
        // Turns a RemoteException into an AssertionError, so the check can be used as a plain
        // boolean condition and a failure still fails the test.
        try {
            return certification.getApplicationCertificationStatus().getBoolean("ADVERTISED_AS_CERTIFIEDAPP");
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theServicesTheClientOffersReachTheAppsListener() throws Exception {
        start();
        establish();
        // The listener only records the service list, and its other callbacks are left empty
        // because this test never registers or subscribes.
        api.getDataServicesManager(NAVI, new IDataServicesListener.Stub() {
            @Override
            public void onAvailableServicesChanged(List<Bundle> services) {
                List<String> names = new ArrayList<>();
                for (Bundle service : services) {
                    names.add(service.getInt("SERVICE_ID") + " " + service.getString("SERVICE_NAME"));
                }
                heard.add("services " + names);
            }

            @Override
            public void onRegisterForService(int serviceId, boolean success) {
            }

            @Override
            public void onSubscribeResponse(int serviceId, int objectId, boolean success, int size, int interval) {
            }

            @Override
            public void onSetDataObjectResponse(int serviceId, int objectId, boolean success) {
            }

            @Override
            public void onGetDataObjectResponse(int serviceId, int objectId, boolean success, Bundle update) {
            }
        });
        // Launching 0x80000004 gives the URI of the CDB endpoint. The try-with-resources closes
        // that connection even when an assertion fails.
        try (CdbClient unit = new CdbClient(launch(0x80000004))) {
            // The server's services request is read first, and only then does the unit answer with
            // the services it supports.
            unit.read(CdbClient.SERVICES_REQUEST);
            // In each array, the first element comes out as SERVICE_ID and the third as
            // SERVICE_NAME, so the listener reports "[1 com.mirrorlink.gps, 2
            // com.mirrorlink.location]".
            unit.servicesSupported(1, new Object[] {1, 1, "com.mirrorlink.gps"}, new Object[] {2, 1, "com.mirrorlink.location"});
            assertTrue(heard("services [1 com.mirrorlink.gps, 2 com.mirrorlink.location]"));
        }
    }

    @Test
    public void notificationsGoToTheHeadUnitAndItsActionsComeBack() throws Exception {
        start();
        establish();
        INotificationManager notifications = api.getNotificationManager(NAVI, new INotificationListener.Stub() {
            @Override
            public void onNotificationEnabledChanged(boolean enabled) {
            }

            @Override
            public void onNotificationConfigurationChanged(Bundle configuration) {
                heard.add("configuration " + configuration.getBoolean("NOTIFICATION_SUPPORTED") + " " + configuration.getInt("MAX_ACTIONS"));
            }

            @Override
            public void onNotificationActionReceived(int notificationId, int actionId) {
                heard.add("action " + notificationId + " " + actionId);
            }
        });
        // The profile's notiUiSupport true and maxActions 3 become NOTIFICATION_SUPPORTED true and
        // MAX_ACTIONS 3 in the configuration event.
        headUnit.soap("TmClientProfile", "SetClientProfile", "ProfileID", "0", "ClientProfile", PROFILE);
        assertTrue(heard("configuration true 3"));
        // The profile's notiTitleMaxLength of 40 shows up as MAX_TITLE_LENGTH.
        assertEquals(40, notifications.getNotificationConfiguration().getInt("MAX_TITLE_LENGTH"));

        // The app supports notifications; the head unit allows them.
        notifications.setNotificationSupported(true);
        // After the app declares support, the head unit lists it by its app ID, which formats as
        // "0x00000001".
        assertEquals("0x00000001", HeadUnit.value(headUnit.soap("TmNotificationServer", "GetSupportedApplications",
                "ProfileID", "0"), "AppIDs"));
        assertFalse(notifications.getNotificationEnabled());
        headUnit.soap("TmNotificationServer", "SetAllowedApplications", "ProfileID", "0", "AppIDs", "0x00000001");
        // Notifications become enabled only after the head unit allows the app's ID.
        assertTrue(notifications.getNotificationEnabled());

        Bundle reroute = new Bundle();
        reroute.putInt("ACTION_ID", 7);
        reroute.putString("ACTION_NAME", "Reroute");
        Uri icon = Uri.parse("http://127.0.0.1/icon.png");
        // Each send returns the notification's number, which the head unit addresses as
        // "number@appID" in eight-digit hex. A number of 5, for example, gives
        // "0x00000005@0x00000001".
        int jam = notifications.sendClientNotification("Traffic jam", "On the A1", icon, Collections.singletonList(reroute));
        int fuel = notifications.sendClientNotification("Low fuel", "30 km left", icon, Collections.singletonList(reroute));
        String shown = HeadUnit.value(headUnit.soap("TmNotificationServer", "GetNotification",
                "ProfileID", "0", "NotiID", String.format("0x%08X@0x%08X", fuel, NAVI_ID)), "Notification");
        // The assertion message is the whole notification XML, so a failure shows what the head
        // unit got. The action ID 7 appears as "0x00000007".
        assertTrue(shown, shown.contains("<notiTitle>Low fuel</notiTitle><notiBody>30 km left</notiBody>"));
        assertTrue(shown, shown.contains("<actionID>0x00000007</actionID><actionName>Reroute</actionName>"));

        // The driver picks the action of the first; the app cancels the second.
        headUnit.soap("TmNotificationServer", "InvokeNotiAction", "ProfileID", "0",
                "NotiID", String.format("0x%08X@0x%08X", jam, NAVI_ID), "ActionID", "0x00000007");
        // Invoking action 7 on the first notification reaches the listener with that
        // notification's number and the action ID 7.
        assertTrue(heard("action " + jam + " 7"));
        assertTrue(notifications.cancelNotification(fuel));
        // A second cancel of the same number returns false, because it is no longer pending.
        assertFalse(notifications.cancelNotification(fuel));
        // A cancelled notification is no longer available to the head unit, and the Notification
        // value comes back empty.
        assertEquals("", HeadUnit.value(headUnit.soap("TmNotificationServer", "GetNotification",
                "ProfileID", "0", "NotiID", String.format("0x%08X@0x%08X", fuel, NAVI_ID)), "Notification"));
        // A new notification never takes the number of one still pending.
        int detour = notifications.sendClientNotification("Detour", "Via the B2", icon, Collections.singletonList(reroute));
        int parking = notifications.sendClientNotification("Parking", "Free at P3", icon, Collections.singletonList(reroute));
        assertTrue(notifications.cancelNotification(detour));
        // Detour's number is freed by the cancel while parking is still pending. The new
        // notification's number must not equal parking's.
        assertNotEquals(parking, notifications.sendClientNotification("Rain", "From 5 pm", icon, Collections.singletonList(reroute)));

        // Unregistered, the app no longer supports notifications.
        notifications.unregister();
        // After unregister(), the head unit's list of supported apps is empty.
        assertEquals("", HeadUnit.value(headUnit.soap("TmNotificationServer", "GetSupportedApplications",
                "ProfileID", "0"), "AppIDs"));
    }
}
