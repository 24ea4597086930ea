package com.htc.mirrorlinkserver.vncserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkStart;
import com.htc.mirrorlinkserver.host.ShadowInputSystem;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.VncServerInterface;
import com.htc.mirrorlinkserver.settings.SettingsActivity;
import com.mirrorlink.android.commonapi.ICommonAPIService;
import com.mirrorlink.android.commonapi.IDeviceStatusListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

/** The VNC session a head unit gets from LaunchApplication of the VNC entry, with the settings screen up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowInputSystem.class)
public class VncSessionTest {
    private static final int KNOB_0_SHIFT_DOWN = 0x30000005;
    private static final int KNOB_1_SHIFT_DOWN = 0x30000015;

    private final Application app = RuntimeEnvironment.getApplication();
    private final MirrorLinkStart phone = new MirrorLinkStart();
    private HeadUnit headUnit;
    private String uri;
    private VncClient client;

    @After
    public void linkDown() throws IOException {
        if (client != null) {
            client.close();
        }
        phone.stop();
    }

    /** The session up, the data connection allowed, the settings screen shown on the phone. */
    private void startSession() {
        headUnit = new HeadUnit(phone.startSession());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.show(new Intent(app, SettingsActivity.class));
        phone.run(300);
    }

    /** LaunchApplication of the VNC entry: its URI. */
    private String launchVnc() throws IOException {
        return HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", "0x80000001", "ProfileID", "0"), "AppURI");
    }

    /** A client through the handshake and the MirrorLink setup, reading the server's messages. */
    private VncClient connect(int displayWidth, int displayHeight, boolean argb888) throws IOException {
        startSession();
        uri = launchVnc();
        client = new VncClient(uri);
        client.handshake();
        client.setUp(displayWidth, displayHeight, argb888);
        client.listen();
        return client;
    }

    /** A FramebufferUpdateRequest for the client's framebuffer, answered. */
    private void update(boolean incremental) throws IOException {
        int count = client.updates;
        client.request(incremental);
        assertTrue(phone.runUntil(() -> client.updates > count, 10000));
    }

    /** Incremental updates until the condition holds; whether it does. */
    private boolean updateUntil(BooleanSupplier condition) throws IOException {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            int count = client.updates;
            client.request(true);
            phone.runUntil(() -> client.updates > count, 3000);
        }
        return condition.getAsBoolean();
    }

    private Activity settings() {
        return phone.activities.get(phone.activities.size() - 1);
    }

    /** The phone's screen: the settings window drawn as Robolectric's screenshots draw it. */
    private int[] screen() {
        View decor = settings().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * Compares the client's scaled RGB565 framebuffer with the 320x470 screen wherever the screen
     * is flat around the mapped point; returns how many pixels were compared.
     */
    private int compareScaled(int[] screen) {
        int compared = 0;
        for (int y = 0; y < client.height; y += 2) {
            for (int x = 0; x < client.width; x += 2) {
                int sx = x * 320 / client.width;
                int sy = y * 470 / client.height;
                if (flat(screen, sx, sy)) {
                    assertEquals("pixel " + x + "," + y, screen[sy * 320 + sx] & 0xF8FCF8, client.pixels[y * client.width + x] & 0xF8FCF8);
                    compared++;
                }
            }
        }
        return compared;
    }

    private static boolean flat(int[] screen, int sx, int sy) {
        for (int y = Math.max(0, sy - 3); y <= Math.min(469, sy + 3); y++) {
            for (int x = Math.max(0, sx - 3); x <= Math.min(319, sx + 3); x++) {
                if (screen[y * 320 + x] != screen[sy * 320 + sx]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The client presses and releases a key the times given, as a user does. */
    private void press(int key, int times) throws IOException {
        for (int i = 0; i < times; i++) {
            client.key(key);
            phone.run(300);
        }
    }

    /**
     * The client taps the list entry with the title just inside its top-left corner, where its
     * framebuffer shows it: a tap landing elsewhere on the phone misses the entry.
     */
    private void tap(ListView list, String title) throws IOException {
        for (int i = 0; i < list.getChildCount(); i++) {
            View entry = list.getChildAt(i);
            TextView text = entry.findViewById(android.R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                int[] location = new int[2];
                entry.getLocationOnScreen(location);
                client.tap(location[0] + 4, location[1] + 4);
                phone.run(300);
                return;
            }
        }
        throw new AssertionError(title + " not on the screen");
    }

    @Test
    public void handshakeNegotiatesTheMirrorLinkSession() throws Exception {
        // The phone is set to Persian, whose digits are not ASCII.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            connect(800, 480, false);
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals("RFB 003.008\n", client.version);
        assertEquals(320, client.serverWidth);
        assertEquals(470, client.serverHeight);
        assertArrayEquals(new byte[] {16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0},
                Arrays.copyOf(client.serverPixelFormat, 15));
        // MirrorLink 1.1, orientation and down-scaling, ARGB888 and RGB565.
        ByteBuffer display = ByteBuffer.wrap(client.displayConfiguration);
        assertEquals(0x0101, display.getShort());
        assertEquals(0x0009, display.getShort());
        assertEquals(0x00010001, display.getInt(8));
        ByteBuffer events = ByteBuffer.wrap(client.eventConfiguration);
        assertEquals("faIRfaIR", new String(client.eventConfiguration, 0, 8));
        assertEquals(0x8B, events.getInt(8));
        assertEquals(0x3000, events.getInt(12));
        assertEquals(0x01000103, events.getInt(24));

        update(false);
        assertEquals(VncClient.DESKTOP_SIZE, client.rects.get(0)[4]);
    }

    @Test
    public void framebufferUpdatesShowTheScreenScaledToTheClientDisplay() throws Exception {
        connect(400, 240, false);

        // The 320x470 screen fits the 400x240 display at 162x240 (an even width).
        update(false);
        assertArrayEquals(new int[] {0, 0, 162, 240, VncClient.DESKTOP_SIZE}, client.rects.get(0));
        update(false);
        assertArrayEquals(new int[] {0, 0, 162, 240, VncClient.CONTEXT_INFORMATION}, client.rects.get(0));
        assertEquals(Collections.singletonList(0), client.contextAppIds);
        assertArrayEquals(new int[] {0, 0, 162, 240, VncClient.RAW}, client.rects.get(1));
        assertTrue(compareScaled(screen()) > 3000);
        update(true);

        // A small change: the root certificate's summary. Only its blocks are sent.
        int[] before = client.pixels.clone();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ml_root_certificate", "CTS").commit();
        update(true);
        for (int[] rect : client.rects) {
            assertEquals(VncClient.RAW, rect[4]);
            assertTrue(Arrays.toString(rect), rect[2] * rect[3] < 162 * 240 / 20);
        }
        assertFalse(Arrays.equals(before, client.pixels));
        int[] patched = client.pixels.clone();
        update(false);
        assertArrayEquals(client.pixels, patched);

        // The client turns to ARGB888 mid-session: after the one request the server skips, the
        // updates go on in that format.
        client.setPixelFormat(true);
        update(false);
        client.request(false);
        phone.run(500);
        update(false);
        assertTrue(compareScaled(screen()) > 3000);
    }

    @Test
    public void tapsAndKnobFromTheClientReachTheSettingsScreen() throws Exception {
        connect(800, 480, true);
        update(false);
        update(false);
        assertArrayEquals(screen(), client.pixels);

        // A tap on the list, then knob 0 shifted down: the list scrolls and the updates show it.
        ListView list = settings().findViewById(android.R.id.list);
        tap(list, "Server information");
        press(KNOB_0_SHIFT_DOWN, 3);
        assertTrue(phone.runUntil(() -> list.getFirstVisiblePosition() == 2, 5000));
        assertTrue(updateUntil(() -> Arrays.equals(screen(), client.pixels)));

        // A tap on "Certification viewer" opens the application list.
        int[] settingsScreen = client.pixels.clone();
        tap(list, "Certification viewer");
        assertTrue(phone.runUntil(() -> settings().getFragmentManager().getBackStackEntryCount() == 1, 5000));
        assertTrue(updateUntil(() -> Arrays.equals(screen(), client.pixels)));
        assertFalse(Arrays.equals(settingsScreen, client.pixels));
    }

    @Test
    public void deviceStatusRequestsBlockingNotificationsAndByeBye() throws Exception {
        startSession();
        // A Common API app listens for the device status.
        boolean[] heard = new boolean[3];
        ICommonAPIService commonApi = phone.commonApi();
        commonApi.getDeviceStatusManager("com.example.navi", new IDeviceStatusListener.Stub() {
            @Override
            public void onDriveModeChange(boolean driveMode) {
                heard[0] = driveMode;
            }

            @Override
            public void onNightModeChanged(boolean nightMode) {
                heard[1] = nightMode;
            }

            @Override
            public void onMicrophoneStatusChanged(boolean micInput) {
                heard[2] = micInput;
            }
        });
        client = new VncClient(launchVnc());
        client.handshake();
        client.setUp(800, 480, true);
        client.listen();

        // Drive mode, microphone, voice input and night mode on.
        client.deviceStatusRequest(3 << 16 | 3 << 10 | 3 << 8 | 3 << 6);
        assertTrue(phone.runUntil(() -> client.deviceStatus != -1, 5000));
        // Answered with them on, the device unlocked and in portrait.
        assertEquals(3 << 27 | 3 << 16 | 3 << 10 | 3 << 8 | 3 << 6 | 2 << 2, client.deviceStatus);
        assertTrue(phone.runUntil(() -> heard[0] && heard[1] && heard[2], 5000));

        // Past the DesktopSize update, a framebuffer blocked for its application category that no
        // app handles: the next update carries the blocking rectangle's context.
        update(false);
        update(false);
        client.extension(16, ByteBuffer.allocate(14).putShort((short) 0).putShort((short) 0).putShort((short) 100)
                .putShort((short) 100).putInt(0x1234).putShort((short) 0x0002).array());
        assertTrue(updateUntil(() -> client.contextAppIds.contains(0x1234)));
        // An audio block reaches the Common API side.
        client.extension(18, ByteBuffer.allocate(6).putInt(0x1234).putShort((short) 0x0008).array());
        assertTrue(phone.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(
                "onAudioBlockingNotification, AppID : " + 0x1234 + ", Blocking Reason : 8")), 5000));

        // The phone turns to reverse landscape: the client is told it is in landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertTrue(updateUntil(() -> client.deviceStatus >>> 27 == 2));

        // The client's ByeBye ends the session: the server says ByeBye and closes.
        client.byeBye();
        assertTrue(phone.runUntil(() -> client.closed, 10000));
        assertTrue(client.byeBye);
    }

    @Test
    public void theVncBinderAnswersWithTheLiveSession() throws Exception {
        connect(400, 240, false);
        update(false);
        VncServerInterface vnc = VncServerInterface.Stub.asInterface(phone.bind("com.htc.mirrorlinkserver.vncserver.BIND"));

        Bundle display = vnc.getStatus();
        assertEquals(320, display.getInt("APP_PIXEL_WIDTH"));
        assertEquals(470, display.getInt("APP_PIXEL_HEIGHT"));
        assertEquals(162, display.getInt("SERVER_PIXEL_WIDTH"));
        assertEquals(240, display.getInt("SERVER_PIXEL_HEIGHT"));
        assertEquals(400, display.getInt("CLIENT_PIXEL_WIDTH"));
        assertEquals(90, display.getInt("MM_HEIGHT"));
        assertEquals(700, display.getInt("DISTANCE"));
        assertEquals(16, vnc.getConfig().getInt("BITS_PER_PIXEL"));
        assertEquals(63, vnc.getConfig().getInt("GREEN_MAX"));
        assertEquals(0x0B, vnc.getInfo().getInt("KNOB_KEY_SUPPORT"));
        assertEquals(0x1000, vnc.getInfo().getInt("DEVICE_KEY_SUPPORT"));
        assertEquals(Collections.singletonList(uri), vnc.getStringList("lo"));
        assertEquals(uri, vnc.sendCommand(0, "lo", 1, 1));

        // The client maps knob 0's push to the Backward key.
        client.extension(6, ByteBuffer.allocate(8).putInt(0x30000008).putInt(0x3000020C).array());
        assertTrue(phone.runUntil(() -> client.extensions.contains(5), 5000));
        List<Bundle> mappings = vnc.getSessions();
        assertEquals(0x30000008, mappings.get(0).getInt("REMOTE_EVENT"));
        assertEquals(0x3000020C, mappings.get(0).getInt("LOCAL_EVENT"));

        // The app's regions become the updates' context information.
        AppRegion region = new AppRegion(0x12345678, 0x00010000, 0, 0x80, 0x80);
        region.setRect(0, 0, 162, 240);
        vnc.updateRegions(Collections.singletonList(region), false);
        assertTrue(updateUntil(() -> client.contextAppIds.equals(Collections.singletonList(0x12345678))));

        // Ending the session through the binder says ByeBye to the client.
        assertTrue(vnc.setOption(0, true));
        assertTrue(phone.runUntil(() -> client.closed, 10000));
        assertTrue(client.byeBye);
    }

    @Test
    public void keysTheClientDidNotListAreDropped() throws Exception {
        connect(800, 480, true);
        ListView list = settings().findViewById(android.R.id.list);
        tap(list, "Server information");
        // The client listed knob 0's shifts only: knob 1's are dropped, knob 0's scroll the list.
        press(KNOB_1_SHIFT_DOWN, 3);
        assertEquals(0, list.getFirstVisiblePosition());
        press(KNOB_0_SHIFT_DOWN, 3);
        assertTrue(phone.runUntil(() -> list.getFirstVisiblePosition() == 2, 5000));
    }

    @Test
    public void clientsBreakingTheHandshakeAreRefused() throws Exception {
        startSession();
        // An RFB version other than 3.7 or 3.8: no security types, a reason.
        client = new VncClient(launchVnc());
        client.in.readFully(new byte[12]);
        client.out.write("RFB 003.003\n".getBytes());
        assertEquals(0, client.in.readUnsignedByte());
        byte[] reason = new byte[client.in.readInt()];
        client.in.readFully(reason);
        assertEquals("Invalid Protocol Version received from client", new String(reason));
        client.listen();
        assertTrue(phone.runUntil(() -> client.closed, 10000));

        // A pixel format other than RGB565 and ARGB888: closed before the display configuration.
        client.close();
        client = new VncClient(launchVnc());
        client.handshake();
        client.out.write(new byte[] {0, 0, 0, 0, 8, 8, 0, 1, 0, 7, 0, 7, 0, 3, 5, 2, 0, 0, 0, 0});
        client.listen();
        assertTrue(phone.runUntil(() -> client.closed, 10000));
        assertEquals(Collections.emptyList(), client.extensions);

        // No Client Display Configuration after SetEncodings: closed without the event configuration.
        client.close();
        client = new VncClient(launchVnc());
        client.handshake();
        client.setPixelFormat(true);
        client.expectExtension(1);
        client.out.write(new byte[] {2, 0, 0, 1, 0, 0, 0, 0});
        client.request(false);
        client.listen();
        assertTrue(phone.runUntil(() -> client.closed, 10000));
        assertEquals(Collections.emptyList(), client.extensions);
    }
}
