/*
 * Tests run a whole CDB session against the phone-side server, over SOAP calls through HeadUnit, a
 * CdbClient socket acting as the head unit, and the Common API binder an app would use. Each CDB
 * test calls connect() first. It opens the session, launches the CDB app, connects to the URI it
 * returns and consumes the server's opening ServicesRequest, so the next read sees what follows.
 * App-side callbacks are queued as strings in heard, and the last get payload is kept in
 * lastObject, so a test checks them with next() in the order the server delivers them. The
 * Bluetooth test reads the server's log through ShadowLog instead of the socket.
 */
package com.htc.mirrorlinkserver.cdbserver;

import static com.htc.mirrorlinkserver.cdbserver.CdbClient.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;

import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkStart;
import com.mirrorlink.android.commonapi.IDataServicesListener;
import com.mirrorlink.android.commonapi.IDataServicesManager;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * The CDB session: a head unit launches CDB and connects; a Common API app uses its services; the
 * phone's Bluetooth HFP and A2DP profiles reach the CDB server's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CdbSessionTest {
    /**
     * Data object UIDs passed to getObject, setObject and subscribeObject, and compared with the
     * uid of the SBP message the head unit receives.
     */
    static final int NMEA = 179062080, GEO_LOCATION = 1462396001;
    /**
     * Service entries for servicesSupported: the first element is the service ID that start() and
     * the SBP calls use, and the string is the name getAvailableServices reports.
     */
    static final Object[] GPS = {1, 1, "com.mirrorlink.gps"}, LOCATION = {2, 1, "com.mirrorlink.location"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test instance, stopped after each test.
     */
    private final MirrorLinkStart phone = new MirrorLinkStart();
    private HeadUnit headUnit;
    /** What the app's IDataServicesListener heard, as "callback serviceId [objectId] success". */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Written on the listener's thread just before its "get" line is queued, so a test that has
     * taken that line from heard sees the matching bundle.
     */
    private Bundle lastObject;

    @After
    public void linkDown() {
        // Runs after every test, failed ones too, so the next test's session does not meet this
        // one's server.
        phone.stop();
    }

    /**
     * Starts the session, which the head unit's first GetApplicationList establishes, launches CDB
     * and connects to it; the server's ServicesRequest comes first.
     */
    CdbClient connect() throws Exception {
        headUnit = new HeadUnit(phone.startSession());
        // The filter is empty here and the reply is not read; the call is made only because it
        // opens the session.
        headUnit.soap("TmApplicationServer", "GetApplicationList", "AppListingFilter", "", "ProfileID", "0");
        // LaunchApplication for the CDB app ID answers with an AppURI, and the client connects to
        // that address.
        CdbClient unit = new CdbClient(HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", "0x80000004", "ProfileID", "0"), "AppURI"));
        ByteBuffer request = unit.read(SERVICES_REQUEST).payload;
        assertEquals(0x0101, request.getShort()); // CDB 1.1
        // The ServicesRequest has been read, so callers go straight on with servicesSupported.
        return unit;
    }

    /** An app binds the server's Common API and gets its data services manager. */
    IDataServicesManager bindApp() throws Exception {
        // The listener turns each callback except onAvailableServicesChanged into one line of
        // heard, e.g. "register 1 true", and tests match those lines exactly.
        return phone.commonApi().getDataServicesManager("com.example.navi",
                new IDataServicesListener.Stub() {
                    @Override
                    public void onAvailableServicesChanged(List<Bundle> services) {
                    }

                    @Override
                    public void onRegisterForService(int serviceId, boolean success) {
                        heard.add("register " + serviceId + " " + success);
                    }

                    @Override
                    public void onSubscribeResponse(int serviceId, int objectId, boolean success, int size, int interval) {
                        heard.add("subscribe " + serviceId + " " + objectId + " " + success);
                    }

                    @Override
                    public void onSetDataObjectResponse(int serviceId, int objectId, boolean success) {
                        heard.add("set " + serviceId + " " + objectId + " " + success);
                    }

                    @Override
                    public void onGetDataObjectResponse(int serviceId, int objectId, boolean success, Bundle update) {
                        // Stored before the add below, so the bundle is in place once the queued
                        // line can be taken.
                        lastObject = update;
                        heard.add("get " + serviceId + " " + objectId + " " + success);
                    }
                });
    }

    String next() throws InterruptedException {
        // Returns null after 10 s with nothing heard, so a missing callback fails the assertEquals
        // instead of hanging the test.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    /** The names of the services, sorted. */
    static List<String> names(List<Bundle> services) {
        List<String> names = new ArrayList<>();
        for (Bundle service : services) {
            names.add(service.getString("SERVICE_NAME"));
        }
        // Sorting keeps the comparison independent of the order the server lists its services.
        Collections.sort(names);
        return names;
    }

    /** The app registers to the service; the head unit starts it. */
    void start(CdbClient unit, IDataServicesManager services, int serviceId) throws Exception {
        // The version numbers 1 and 0 reappear as the two trailing bytes of the START_SERVICE
        // payload; for serviceId 1 the expected bytes are 00 01 01 00.
        services.registerToService(serviceId, 1, 0);
        // ByteBuffer.equals compares remaining bytes, so flip() makes the four written bytes the
        // remaining ones.
        assertEquals(ByteBuffer.allocate(4).putShort((short) serviceId).put((byte) 1).put((byte) 0).flip(),
                unit.read(START_SERVICE).payload);
        // Only after this answer does the app's onRegisterForService report success.
        unit.serviceResponse(serviceId, 1);
        assertEquals("register " + serviceId + " true", next());
    }

    /** Location data: the seven doubles of the record (latitude first), then the timestamp. */
    static byte[] location(double latitude, long timestamp) {
        int[] keys = {0x64f8f3f1, 0x7581892a, 0x970e9047, 0x5ec654de, 0xc28b9440, 0x813c675d, 0x23234962};
        // 9 header bytes (uid, tag byte, count), seven 13-byte members (uid, tag byte, double),
        // then one byte and a 13-byte timestamp member: 9 + 91 + 1 + 13 = 114, which the puts fill
        // exactly.
        ByteBuffer data = ByteBuffer.allocate(9 + 7 * 13 + 1 + 13);
        data.putInt(0xbad026d0).put((byte) 0xa1).putInt(7);
        for (int key : keys) {
            // Only the first key gets the latitude, and the other six doubles are 0, so tests can
            // find the value at a known offset.
            data.putInt(key).put((byte) 0x88).putDouble(key == keys[0] ? latitude : 0);
        }
        return data.put((byte) 0x81).putInt(0x59413fd1).put((byte) 0x86).putLong(timestamp).array();
    }

    @Test
    public void theHeadUnitsServicesServeAnApp() throws Exception {
        try (CdbClient unit = connect()) {
            unit.servicesSupported(1, GPS, LOCATION);
            // The two ping bytes come back as the payload of PING_RESPONSE, read as the short
            // 0x1234.
            unit.send(PING, new byte[] {0x12, 0x34});
            assertEquals(0x1234, unit.read(PING_RESPONSE).payload.getShort());

            IDataServicesManager services = bindApp();
            assertEquals(List.of("com.mirrorlink.gps", "com.mirrorlink.location"), names(services.getAvailableServices()));
            start(unit, services, 1);
            services.unregisterFromService(1);
            // Unregistering sends STOP_SERVICE whose payload starts with the service ID.
            assertEquals(1, unit.read(STOP_SERVICE).payload.getShort());
        }
    }

    @Test
    public void anAppGetsSetsAndSubscribesTheGpsAndLocationObjects() throws Exception {
        try (CdbClient unit = connect()) {
            unit.servicesSupported(1, GPS, LOCATION);
            IDataServicesManager services = bindApp();
            start(unit, services, 1);
            // Both services must be started before their objects can be reached on SBP channels 1
            // and 2.
            start(unit, services, 2);

            // Get the GPS NMEA object: its sentence bytes and timestamp.
            services.getObject(1, NMEA);
            Sbp get = unit.readSbp(1);
            assertEquals(GET, get.type);
            assertEquals(NMEA, get.uid);
            byte[] sentence = "$GPGGA,123519,4807.038,N".getBytes(StandardCharsets.US_ASCII);
            // Payload: NMEA member uid, tag byte, length and sentence bytes, then the timestamp
            // member (uid, tag byte, long), sized 9 + sentence length + 13.
            unit.respond(1, get, ByteBuffer.allocate(9 + sentence.length + 13).putInt(0x144A776F).put((byte) 0x90)
                    .putInt(sentence.length).put(sentence).putInt(0x59413FD1).put((byte) 0x86).putLong(1700000000000L).array());
            assertEquals("get 1 " + NMEA + " true", next());
            // The server keys each member bundle by the lowercase hex of its UID and puts its
            // value under "VALUE".
            assertArrayEquals(sentence, lastObject.getBundle("0x144a776f").getByteArray("VALUE"));
            assertEquals(1700000000000L, lastObject.getBundle("0x59413fd1").getLong("VALUE"));

            // Set the location object: the seven doubles go out in their order.
            Bundle update = new Bundle();
            // The first member key of the location record, the one location() fills with the
            // latitude.
            update.putDouble("0x64f8f3f1", 48.1173);
            services.setObject(2, GEO_LOCATION, update);
            Sbp set = unit.readSbp(2);
            assertEquals(SET, set.type);
            ByteBuffer record = ByteBuffer.wrap(set.data);
            assertEquals(0xbad026d0, record.getInt());
            // Offset 14 is the 9 header bytes plus the first member's 4-byte uid and 1-byte tag,
            // where its double begins.
            assertEquals(48.1173, record.position(14).getDouble(), 0);
            // An empty answer acknowledges the set, which the app hears as success.
            unit.respond(2, set, new byte[0]);
            assertEquals("set 2 " + GEO_LOCATION + " true", next());

            // Subscribe to the location object: an alive request comes first, then the data answers.
            services.subscribeObject(2, GEO_LOCATION);
            Sbp alive = unit.readSbp(2);
            // The server sends ALIVE_REQUEST before SUBSCRIBE, and the subscribe does not arrive
            // until the alive request is answered.
            assertEquals(ALIVE_REQUEST, alive.type);
            unit.respond(2, alive, new byte[0]);
            Sbp subscribe = unit.readSbp(2);
            assertEquals(SUBSCRIBE, subscribe.type);
            unit.respond(2, subscribe, location(48.1173, 1700000000000L));
            // Subscribed data reaches the app through onGetDataObjectResponse, hence a "get" line.
            assertEquals("get 2 " + GEO_LOCATION + " true", next());
            // The structure comes back nested: the record's UID holds a bundle per member.
            assertEquals(48.1173, lastObject.getBundle("0xbad026d0").getBundle("0x64f8f3f1").getDouble("VALUE"), 0);
        }
    }

    /** Whether the server's CDB listener heard the status of the given number. */
    static boolean serverHeardStatus(int status) {
        // Scans every captured log entry of the server's tag for the exact message, so it is true
        // once the status was logged at any time in the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[MirrorLinkServer]MirrorLinkServer2")) {
            if (item.msg.equals("profileID : " + status)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hfpAndA2dpBothConnectedReachTheCdbServersListener() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With only the headset proxy in place, the status must not be logged yet.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        try (CdbClient unit = connect()) {
            unit.servicesSupported(1, GPS);
            // Runs the phone for 500 ms so that a status logged too early would show up in the
            // check that follows.
            phone.run(500);
            assertFalse(serverHeardStatus(21));
            // The head unit's A2DP connects too.
            shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
            // The state change broadcast is what prompts the server to look at the profiles again.
            app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
            // Polls up to 5 s for the status to appear in the log.
            assertTrue(phone.runUntil(() -> serverHeardStatus(21), 5000));
        }
    }

    @Test
    public void aClientThatSendsNothingIsClosedAfterFiveSeconds() throws Exception {
        try (CdbClient unit = connect()) {
            long start = System.currentTimeMillis();
            // The client sends nothing, not even servicesSupported, and drain() gives 0, with
            // nothing more arriving before the server closes.
            assertEquals(0, unit.drain());
            long waited = System.currentTimeMillis() - start;
            // A window around five seconds that leaves room for scheduling delays; the message
            // shows the measured time.
            assertTrue(waited + " ms", waited >= 4500 && waited < 8000);
        }
    }

    @Test
    public void anUnsupportedCdbVersionGetsItsResponseAndBye() throws Exception {
        try (CdbClient unit = connect()) {
            // CDB version 2 is refused: a SERVICE_RESPONSE for service 0 with code 521, then a BYE
            // with an empty payload.
            unit.servicesSupported(2, GPS);
            ByteBuffer response = unit.read(SERVICE_RESPONSE).payload;
            assertEquals(0, response.getShort());
            assertEquals(521, response.getShort());
            assertEquals(0, unit.read(BYE).payload.capacity());
        }
    }

    @Test
    public void servicesAndPayloadsFollowTheirAccessRules() throws Exception {
        try (CdbClient unit = connect()) {
            // A service open to CCC-certified apps only is not offered to an uncertified one.
            unit.servicesSupported(1, GPS, new Object[] {3, 2, "com.example.certified"});
            // Only the GPS entry is listed, because the app bound by bindApp() is not certified.
            assertEquals(List.of("com.mirrorlink.gps"), names(bindApp().getAvailableServices()));

            // Each of these three SBP messages differs from the next in one argument, and each
            // gets a SERVICE_RESPONSE with its service ID and its own code (517, 518, 258).
            unit.sbp(9, 1, GET, NMEA, (short) 1, new byte[0]);
            assertEquals(ByteBuffer.allocate(4).putShort((short) 9).putShort((short) 517).flip(), unit.read(SERVICE_RESPONSE).payload);
            unit.sbp(1, 0, GET, NMEA, (short) 1, new byte[0]);
            assertEquals(ByteBuffer.allocate(4).putShort((short) 1).putShort((short) 518).flip(), unit.read(SERVICE_RESPONSE).payload);
            unit.sbp(1, 1, GET, NMEA, (short) 1, new byte[0]);
            assertEquals(ByteBuffer.allocate(4).putShort((short) 1).putShort((short) 258).flip(), unit.read(SERVICE_RESPONSE).payload);
        }
    }

    @Test
    public void aStartTheHeadUnitLeavesUnansweredIsStoppedAfterFiveSeconds() throws Exception {
        try (CdbClient unit = connect()) {
            unit.servicesSupported(1, GPS);
            IDataServicesManager services = bindApp();
            services.registerToService(1, 1, 0);
            // The START_SERVICE is read but never answered.
            unit.read(START_SERVICE);
            long start = System.currentTimeMillis();
            assertEquals(1, unit.read(STOP_SERVICE).payload.getShort());
            // The STOP_SERVICE comes at least 4.5 s after the start, and the app then hears that
            // registration failed.
            assertTrue(System.currentTimeMillis() - start >= 4500);
            assertEquals("register 1 false", next());
        }
    }

    @Test
    public void aLaunchedServerThatNoClientReachedTerminates() throws Exception {
        // No GetApplicationList and no client connection: the CDB server is launched but never
        // reached.
        headUnit = new HeadUnit(phone.startSession());
        URI uri = URI.create(HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", "0x80000004", "ProfileID", "0"), "AppURI").toLowerCase());
        // Submitted on another thread so that a blocking SOAP call is bounded by the 10 s get.
        Future<String> terminated = Executors.newSingleThreadExecutor().submit(() -> headUnit.soap(
                "TmApplicationServer", "TerminateApplication", "AppID", "0x80000004", "ProfileID", "0"));
        terminated.get(10, TimeUnit.SECONDS);
        // A successful connect throws the AssertionError, which the ConnectException catch does
        // not swallow, so the test fails; only a refused connection passes.
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            throw new AssertionError("The CDB server still accepts");
        } catch (ConnectException expected) {
        }
    }
}
