/*
 * Acts as a head unit against the session's UPnP device over loopback sockets. It covers the
 * signed device description, SSDP announcements and search replies, and SOAP calls to
 * TmApplicationServer, TmClientProfile and TmNotificationServer. Each test calls
 * phone.startSession, which returns the description URL, and wraps that URL in HeadUnit for SOAP
 * calls. An EventSink subscribes to a service and keeps the NOTIFY bodies, which tests poll
 * through phone.runUntil. The appIds and appList helpers turn a listing into a name-to-ID map, and
 * IDs read from it feed later calls.
 */
package com.htc.mirrorlinkserver.tmserver;

import static com.htc.mirrorlinkserver.HeadUnit.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkStart;
import com.htc.mirrorlinkserver.hsml.HsmlServer;
import com.htc.mirrorlinkserver.host.CertificateServer;
import com.htc.mirrorlinkserver.host.MirrorLinkApps;
import com.mirrorlink.android.commonapi.INotificationListener;
import com.mirrorlink.android.commonapi.INotificationManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A head unit discovers the session's UPnP device and drives its three services, over the network. */
@RunWith(RobolectricTestRunner.class)
public class TmServerTest {
    /**
     * A well-formed profile for profile 0. One test swaps the manufacturer for the entity that the
     * installed app is certified by.
     */
    private static final String PROFILE = "<clientProfile><clientID>Car-42</clientID><friendlyName>My Car</friendlyName>"
            + "<manufacturer>CarMaker</manufacturer><modelName>Roadster</modelName><mirrorLinkVersion><majorVersion>1</majorVersion>"
            + "<minorVersion>1</minorVersion></mirrorLinkVersion></clientProfile>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MirrorLinkStart phone = new MirrorLinkStart();

    @After
    public void linkDown() {
        phone.stop();
    }

    /** The application IDs of an appList by name. */
    private static Map<String, String> appIds(String appList) {
        // A LinkedHashMap keeps listing order. If two apps share a name, the later ID replaces the
        // earlier one.
        Map<String, String> ids = new LinkedHashMap<>();
        // The name must follow the appID directly, and the ID must be 0x plus exactly eight
        // upper-case hex digits. An entry with lower-case hex or another element order is skipped
        // silently.
        Matcher matcher = Pattern.compile("<appID>(0x[0-9A-F]{8})</appID><name>([^<]*)</name>").matcher(appList);
        while (matcher.find()) {
            ids.put(matcher.group(2), matcher.group(1));
        }
        return ids;
    }

    private static String appList(HeadUnit headUnit, String filter) throws Exception {
        // An empty filter lists every app, and profile 0 is the only profile these tests use.
        return value(headUnit.soap("TmApplicationServer", "GetApplicationList", "AppListingFilter", filter, "ProfileID", "0"), "AppListing");
    }

    /** What an app's notification listener heard. */
    private static class NotificationListener extends INotificationListener.Stub {
        /**
         * Synchronized because the callbacks and the test's polling may touch it from different
         * threads.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onNotificationEnabledChanged(boolean notificationEnabled) {
            heard.add("enabled " + notificationEnabled);
        }

        /**
         * Configuration changes are not recorded, and no test checks them.
         */
        @Override
        public void onNotificationConfigurationChanged(Bundle notificationConfiguration) {
        }

        @Override
        public void onNotificationActionReceived(int notificationId, int actionId) {
            heard.add("action " + notificationId + " " + actionId);
        }
    }

    @Test
    public void descriptionCarriesTheMirrorLinkElementsAndVerifies() throws Exception {
        // startSession returns the description URL, which HeadUnit.get fetches.
        String description = HeadUnit.get(phone.startSession());

        assertTrue(description, description.contains("<X_connectivity xmlns=\"urn:schemas-carconnectivity-org:ml-1-0\">"
                + "<bluetooth><bdAddr>001122334455</bdAddr>"));
        assertTrue(description.contains("<X_deviceKeys xmlns=\"urn:schemas-carconnectivity-org:ml-1-0\"><key><name>Home</name>"));
        assertTrue(description.contains("<X_mirrorLinkVersion xmlns=\"urn:schemas-carconnectivity-org:ml-1-1\"><majorVersion>1</majorVersion>"));
        assertTrue(XmlSignatureTest.verifies(description));
        // Changing one character of the Bluetooth address must break verification, so the
        // signature covers that element's content.
        assertFalse(XmlSignatureTest.verifies(description.replace("001122334455", "001122334466")));
    }

    @Test
    public void ssdpAnnouncesTheDeviceAndAnswersASearch() throws Exception {
        // The SSDP multicast group and port that UPnP discovery uses.
        InetAddress group = InetAddress.getByName("239.255.255.250");
        NetworkInterface lo = NetworkInterface.getByName("lo");
        // The listener binds port 1900 to hear multicast announcements. The searcher binds an
        // ephemeral loopback port and receives the unicast reply to its search.
        try (MulticastSocket listener = new MulticastSocket(1900);
                MulticastSocket searcher = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))) {
            // The group is joined before the session starts, so the first announcement is not
            // missed.
            listener.joinGroup(new InetSocketAddress(group, 1900), lo);
            // Lower-cased because receives lower-cases each message before comparing, which makes
            // header names and the URL match regardless of case.
            String location = "location: " + phone.startSession().toLowerCase(Locale.ROOT);

            assertTrue(receives(listener, "notify * http/1.1", location));

            searcher.setNetworkInterface(lo);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:TmServerDevice:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            // MX 1 asks responders to answer within one second, well inside the five-second wait.
            searcher.send(new DatagramPacket(search, search.length, group, 1900));
            assertTrue(receives(searcher, "http/1.1 200 ok", location));
        }
    }

    /** Whether a datagram starting so and naming the location arrives within 5 s (other sessions may answer too). */
    private static boolean receives(MulticastSocket socket, String start, String location) throws Exception {
        // One deadline for the whole call; datagrams that do not match keep the loop going until
        // it passes.
        long end = System.currentTimeMillis() + 5000;
        byte[] buffer = new byte[4096];
        while (System.currentTimeMillis() < end) {
            // The timeout is recomputed on each pass so the total wait stays within the deadline.
            // Math.max keeps it at least 1, because setSoTimeout(0) would mean waiting forever.
            socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                // No datagram arrived before the deadline.
                return false;
            }
            String message = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
            // Appending CRLF requires the whole header value to match. Without it, a location
            // ending in /desc would also match a message carrying /desc2.
            if (message.startsWith(start) && message.contains(location + "\r\n")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void applicationServerListsLaunchesAndTerminatesTheSessionsApps() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());

        String list = appList(headUnit, "");
        // The application list itself carries a signature that must verify.
        assertTrue(XmlSignatureTest.verifies(list));
        Map<String, String> ids = appIds(list);
        // Exactly these six names; any extra or missing component fails the set comparison.
        assertEquals(new HashSet<>(Arrays.asList("DAPServer", "VNCServer", "RTPServer", "RTP Client for Voice", "CDBServer",
                "HsmlServer")), ids.keySet());
        String[][] launches = {{"VNCServer", "VNC://127.0.0.1:"}, {"RTPServer", "RTP://127.0.0.1:"},
                {"RTP Client for Voice", "RTP://127.0.0.1:"}, {"DAPServer", "DAP://127.0.0.1:"}};
        for (String[] launch : launches) {
            String uri = value(headUnit.soap("TmApplicationServer", "LaunchApplication", "AppID", ids.get(launch[0]), "ProfileID", "0"), "AppURI");
            // The null check comes before startsWith. URI.create must parse the result, and its
            // port must be set (positive).
            assertTrue(uri, uri != null && uri.startsWith(launch[1]) && URI.create(uri).getPort() > 0);
        }

        String rtp = ids.get("RTPServer");
        // RTPServer was launched in the loop above, so its status is Foreground for profile 0.
        String status = value(headUnit.soap("TmApplicationServer", "GetApplicationStatus", "AppID", rtp), "AppStatus");
        assertTrue(status, status.contains("<appID>" + rtp + "</appID><status><profileID>0</profileID><statusType>Foreground</statusType>"));
        assertEquals("true", value(headUnit.soap("TmApplicationServer", "TerminateApplication", "AppID", rtp, "ProfileID", "0"), "TerminationResult"));

        // The session's own components carry no application certificate (installed apps do: the certificate flow).
        assertEquals("", value(headUnit.soap("TmApplicationServer", "GetCertifiedApplicationsList", "AppCertFilter", "*", "ProfileID", "0"), "CertifiedAppList"));
        assertEquals("false", value(headUnit.soap("TmApplicationServer", "GetAppCertificationStatus", "AppID", rtp, "AppCertFilter", "*",
                "ProfileID", "0"), "AppCertified"));
        assertEquals("", value(headUnit.soap("TmApplicationServer", "GetApplicationCertificateInfo", "AppID", rtp), "AppCertification"));
    }

    @Test
    public void unknownAppIdsAndProfilesGetTheirErrorCodes() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());
        String rtp = appIds(appList(headUnit, "")).get("RTPServer");
        // Each row holds the expected errorCode, the action, then argument name/value pairs. The
        // unlisted ID 0x00ABCDEF gets 811 from launch and terminate but 810 from the other
        // actions, and 0x0 gets 810 even from launch. Profile 1 gets 830, except from
        // GetAppCertificationStatus, which answers 820.
        String[][] calls = {
            {"811", "LaunchApplication", "AppID", "0x00ABCDEF", "ProfileID", "0"},
            {"811", "TerminateApplication", "AppID", "0x00ABCDEF", "ProfileID", "0"},
            {"810", "GetApplicationStatus", "AppID", "0x00ABCDEF"},
            {"810", "GetAppCertificationStatus", "AppID", "0x00ABCDEF", "AppCertFilter", "*", "ProfileID", "0"},
            {"810", "GetApplicationCertificateInfo", "AppID", "0x00ABCDEF"},
            {"810", "LaunchApplication", "AppID", "0x0", "ProfileID", "0"},
            {"830", "LaunchApplication", "AppID", rtp, "ProfileID", "1"},
            {"830", "GetApplicationList", "AppListingFilter", "*", "ProfileID", "1"},
            {"820", "GetAppCertificationStatus", "AppID", rtp, "AppCertFilter", "*", "ProfileID", "1"},
        };
        for (String[] call : calls) {
            // Arguments start at index 2, after the expected code and the action.
            String answer = headUnit.soap("TmApplicationServer", call[1], Arrays.copyOfRange(call, 2, call.length));
            assertEquals(Arrays.toString(call), call[0], value(answer, "errorCode"));
        }
        // The client profile service also answers 830 for profile 1; GetMaxNumProfiles reports one
        // profile.
        assertEquals("830", value(headUnit.soap("TmClientProfile", "GetClientProfile", "ProfileID", "1"), "errorCode"));
    }

    @Test
    public void appListingFilterKeepsTheAppsMatchingEveryRule() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());

        // Both RTP entries share the protocolID.
        assertEquals(new HashSet<>(Arrays.asList("RTPServer", "RTP Client for Voice")),
                appIds(appList(headUnit, "remotingInfo@protocolID=\"RTP\"")).keySet());
        // Adding the direction rule leaves only the voice client, so the comma-separated rules
        // must all match.
        assertEquals(Collections.singleton("RTP Client for Voice"),
                appIds(appList(headUnit, "remotingInfo@protocolID=\"RTP\",remotingInfo@direction=\"in\"")).keySet());
        for (String filter : new String[] {"remotingInfo@protocolID=\"XYZ\"", "remotingInfo@protocolID=\"\""}) {
            String none = appList(headUnit, filter);
            // With no match, the answer is still an appList element, just without any app entry.
            assertTrue(none, none.startsWith("<appList") && !none.contains("<app>"));
        }
    }

    @Test
    public void anInstalledAppIsAnnouncedCertifiedLaunchedAndTerminated() throws Exception {
        CertificateServer.start();
        String url = phone.startSession();
        HeadUnit headUnit = new HeadUnit(url);
        // Manufacturer ACMS matches the entity the app is installed with below.
        headUnit.soap("TmClientProfile", "SetClientProfile", "ProfileID", "0", "ClientProfile", PROFILE.replace("CarMaker", "ACMS"));
        try (EventSink events = new EventSink()) {
            // Subscribed before the install, so the AppListUpdate event is captured.
            assertEquals(200, events.subscribe(url, "TmApplicationServer"));

            // The user installs a MirrorLink app certified by the car's maker while the car is connected.
            MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.navi")));
            String found = null;
            // Polls the listing for up to 20 s, advancing the phone by 200 ms after each miss,
            // until an app named Navi appears.
            for (long end = System.currentTimeMillis() + 20000; found == null && System.currentTimeMillis() < end; phone.run(200)) {
                found = appIds(appList(headUnit, "")).get("Navi");
            }
            // Copied into an effectively final local so the lambda below can use it.
            String id = found;
            assertTrue(phone.runUntil(() -> events.received("AppListUpdate", id), 5000));

            // Navi is the only certified app, so the list is exactly its ID.
            assertEquals(id, value(headUnit.soap("TmApplicationServer", "GetCertifiedApplicationsList",
                    "AppCertFilter", "*", "ProfileID", "0"), "CertifiedAppList"));
            assertEquals("true", value(headUnit.soap("TmApplicationServer", "GetAppCertificationStatus",
                    "AppID", id, "AppCertFilter", "*", "ProfileID", "0"), "AppCertified"));
            // A filter on the certified service also keeps it.
            assertEquals(id, value(headUnit.soap("TmApplicationServer", "GetCertifiedApplicationsList", "AppCertFilter",
                    "certification@entity@serviceList@service=\"com.mirrorlink.service\"", "ProfileID", "0"), "CertifiedAppList"));

            // Launching it starts its LAUNCH activity on the phone and gives the VNC URI it is seen at.
            String uri = value(headUnit.soap("TmApplicationServer", "LaunchApplication", "AppID", id, "ProfileID", "0"), "AppURI");
            assertTrue(uri, uri.startsWith("VNC://127.0.0.1:"));
            ActivityManager activities = app.getSystemService(ActivityManager.class);
            // Passes once the top activity of the most recent task belongs to the app.
            assertTrue(phone.runUntil(() -> "com.example.navi".equals(activities.getRunningTasks(1).get(0).topActivity.getPackageName()), 5000));

            assertEquals("true", value(headUnit.soap("TmApplicationServer", "TerminateApplication", "AppID", id, "ProfileID", "0"), "TerminationResult"));
            Intent terminate = shadowOf(app).getNextStartedActivity();
            // Terminating sends the app a TERMINATE intent addressed to its package.
            assertEquals("com.mirrorlink.android.app.TERMINATE", terminate.getAction());
            assertEquals("com.example.navi", terminate.getPackage());
        }
    }

    @Test
    public void clientProfileIsSetAndReadBack() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());

        // Only one profile is allowed, which is why profile 1 fails elsewhere.
        assertEquals("1", value(headUnit.soap("TmClientProfile", "GetMaxNumProfiles"), "NumProfilesAllowed"));
        // The profile set is echoed back as ResultProfile.
        String result = value(headUnit.soap("TmClientProfile", "SetClientProfile", "ProfileID", "0", "ClientProfile", PROFILE), "ResultProfile");
        assertTrue(result, result.contains("<clientID>Car-42</clientID>"));

        String profile = value(headUnit.soap("TmClientProfile", "GetClientProfile", "ProfileID", "0"), "ClientProfile");
        assertTrue(profile, profile.contains("<clientID>Car-42</clientID><friendlyName>My Car</friendlyName><manufacturer>CarMaker</manufacturer>"
                + "<modelName>Roadster</modelName>"));
        assertTrue(profile.contains("<mirrorLinkVersion><majorVersion>1</majorVersion><minorVersion>1</minorVersion></mirrorLinkVersion>"));
    }

    @Test
    public void aClientProfileThatDoesNotParseIsRefused() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());

        // Unterminated XML is refused with 825.
        String answer = headUnit.soap("TmClientProfile", "SetClientProfile", "ProfileID", "0", "ClientProfile", "<clientProfile><clientID>Bad");
        assertEquals("825", value(answer, "errorCode"));
        String profile = value(headUnit.soap("TmClientProfile", "GetClientProfile", "ProfileID", "0"), "ClientProfile");
        // The refused profile leaves no trace in the stored one.
        assertFalse(profile, profile.contains("Bad"));
    }

    @Test
    public void aSubscriberGetsTheStatusAndProfileChanges() throws Exception {
        String url = phone.startSession();
        HeadUnit headUnit = new HeadUnit(url);
        String rtp = appIds(appList(headUnit, "")).get("RTPServer");
        try (EventSink events = new EventSink()) {
            assertEquals(200, events.subscribe(url, "TmApplicationServer"));
            assertEquals(200, events.subscribe(url, "TmClientProfile"));
            // The initial event sent after subscribing lists profile 0 as unused.
            assertTrue(phone.runUntil(() -> events.received("UnusedProfileIDs", "0"), 5000));

            headUnit.soap("TmApplicationServer", "LaunchApplication", "AppID", rtp, "ProfileID", "0");
            assertTrue(phone.runUntil(() -> events.received("AppStatusUpdate", rtp), 5000));
            headUnit.soap("TmClientProfile", "SetClientProfile", "ProfileID", "0", "ClientProfile", PROFILE);
            // Setting profile 0 uses it, so the unused list becomes empty.
            assertTrue(phone.runUntil(() -> events.received("UnusedProfileIDs", ""), 5000));
        }
    }

    @Test
    public void aCommonApiAppsNotificationReachesTheHeadUnit() throws Exception {
        String url = phone.startSession();
        HeadUnit headUnit = new HeadUnit(url);
        String hsml = appIds(appList(headUnit, "")).get("HsmlServer");
        NotificationListener listener = new NotificationListener();
        // Registered under the HSML package, so its notifications carry the HSML app ID.
        INotificationManager notifications = phone.commonApi().getNotificationManager(HsmlServer.class.getPackage().getName(), listener);
        // Before any head unit subscribes or acts.
        notifications.setNotificationSupported(true);

        try (EventSink events = new EventSink()) {
            assertEquals(200, events.subscribe(url, "TmNotificationServer"));
            // Once notifications are supported, the HSML app appears in the notification app list.
            assertTrue(phone.runUntil(() -> events.received("NotiAppListUpdate", hsml), 5000));
            assertEquals(hsml, value(headUnit.soap("TmNotificationServer", "GetSupportedApplications", "ProfileID", "0"), "AppIDs"));
            headUnit.soap("TmNotificationServer", "SetAllowedApplications", "ProfileID", "0", "AppIDs", hsml);

            Bundle reply = new Bundle();
            reply.putInt("ACTION_ID", 7);
            reply.putString("ACTION_NAME", "Reply");
            // Returns 1 as the notification's ID; 0 would mean it was not taken, as the next test
            // shows.
            assertEquals(1, notifications.sendClientNotification("New message", "Hello from the phone",
                    Uri.parse("http://127.0.0.1/icon.png"), Collections.singletonList(reply)));
            // The notification ID is the eight-digit hex form of 1 joined to the app ID with @.
            String notiId = "0x00000001@" + hsml;
            assertTrue(phone.runUntil(() -> events.received("ActiveNotiEvent", notiId), 5000));

            String notification = value(headUnit.soap("TmNotificationServer", "GetNotification", "ProfileID", "0", "NotiID", notiId), "Notification");
            assertTrue(notification, notification.contains("New message") && notification.contains("Hello from the phone")
                    && notification.contains("<actionName>Reply</actionName>"));
            // Action 0x00000007 is the ACTION_ID 7 from the bundle. The listener hears it as
            // action 7 of notification 1.
            headUnit.soap("TmNotificationServer", "InvokeNotiAction", "ProfileID", "0", "NotiID", notiId, "ActionID", "0x00000007");
            assertTrue(phone.runUntil(() -> listener.heard.contains("action 1 7"), 5000));
        }
    }

    @Test
    public void notificationsFollowTheAllowedApplicationsAndRefuseBadIds() throws Exception {
        HeadUnit headUnit = new HeadUnit(phone.startSession());
        NotificationListener listener = new NotificationListener();
        INotificationManager notifications = phone.commonApi().getNotificationManager(HsmlServer.class.getPackage().getName(), listener);
        notifications.setNotificationSupported(true);

        // The head unit allows none: the app is told, and its notification is not taken.
        headUnit.soap("TmNotificationServer", "SetAllowedApplications", "ProfileID", "0", "AppIDs", "");
        // Allowing no apps disables notifications for this one, and its listener is told enabled
        // false.
        assertTrue(phone.runUntil(() -> listener.heard.contains("enabled false"), 5000));
        // 0 means the notification was refused.
        assertEquals(0, notifications.sendClientNotification("New message", "Hello", Uri.parse("http://127.0.0.1/icon.png"),
                Collections.<Bundle>emptyList()));

        // 12@ has no app ID after the @ and is refused with 810.
        assertEquals("810", value(headUnit.soap("TmNotificationServer", "GetNotification", "ProfileID", "0", "NotiID", "12@"), "errorCode"));
        // An action ID of x is refused with 816.
        assertEquals("816", value(headUnit.soap("TmNotificationServer", "InvokeNotiAction", "ProfileID", "0", "NotiID", "0x1@0x2",
                "ActionID", "x"), "errorCode"));
    }
}
