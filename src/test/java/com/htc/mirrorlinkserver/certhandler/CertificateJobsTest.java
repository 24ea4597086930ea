/*
 * Tests run the server's certificate handling from session start and from later events against an
 * in-process CertificateServer, whose answers for each app (a status or an error code) are set
 * before the event. Apps are installed with MirrorLinkApps, and results are read straight from the
 * appdevcertinfo table of MirrorLinkServerDB and from the head unit's application list. start()
 * registers for READY_FOR_SHOW_CERTIFICATE and blocks until the first load ends. listen() collects
 * later broadcasts into the shared broadcasts list, send() raises local broadcasts, restart() puts
 * a fresh MirrorLinkStart in place as a phone restart would, and age() rewrites stored dates to
 * stand for elapsed time. After each test the phone is stopped and the server reset.
 */
package com.htc.mirrorlinkserver.certhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkConnectionReceiver;
import com.htc.mirrorlinkserver.MirrorLinkStart;
import com.htc.mirrorlinkserver.host.CertificateServer;
import com.htc.mirrorlinkserver.host.MirrorLinkApps;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The certificate jobs from the start, with apps and certificate server answers made here. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started once for each test instance and reset after each test, so the answers set in one
     * test do not reach the next.
     */
    private final CertificateServer server = CertificateServer.start();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Not final, because restart() replaces it.
     */
    private MirrorLinkStart phone = new MirrorLinkStart();

    @After
    public void linkDown() {
        phone.stop();
        server.reset();
    }

    /** Starts the session and waits until CertHandler's first load has ended. */
    private HeadUnit start() {
        // Registered before the session starts, so the broadcast cannot be missed.
        listen("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE");
        HeadUnit headUnit = new HeadUnit(phone.startSession());
        // Up to 30 s for the first load, which includes downloads from the server.
        assertTrue(phone.runUntil(() -> broadcasts.contains("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE"), 30000));
        // Cleared so that later assertions see only broadcasts sent after the first load.
        broadcasts.clear();
        return headUnit;
    }

    /** Records the app's local broadcasts of these actions, with their progress extras. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Entries read as the action alone or, with progress, as "action current/max",
                // e.g. "...UPDATE_REVOCATION_CHECK 1/2"; a missing current value shows as -1.
                broadcasts.add(intent.getAction() + (intent.hasExtra("EXTRA_PROGRESS_MAX")
                        ? " " + intent.getIntExtra("EXTRA_PROGRESS_CURRENT", -1) + "/" + intent.getIntExtra("EXTRA_PROGRESS_MAX", -1) : ""));
            }
        }, filter);
    }

    private void send(String action, String packageName) {
        Intent intent = new Intent(action);
        // A null package sends the broadcast without EXTRA_PACKAGE_NAME, as the check-all request
        // is sent.
        if (packageName != null) {
            intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    /** The stored row of the package in MirrorLinkServerDB: cert_status download/valid/revoke, or null. */
    private String stored(String packageName) {
        // Opens the database read-only on every call, so each poll of runUntil sees the latest
        // committed row.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("MirrorLinkServerDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor row = db.rawQuery("select cert_status, cert_download_status, cert_valid_status, cert_revoke_status"
                        + " from appdevcertinfo where packagename = ?", new String[] {packageName})) {
            // E.g. "VALID VALID/VALID/VALID": cert_status, then the download, valid and revoke
            // statuses.
            return row.moveToFirst() ? row.getString(0) + " " + row.getString(1) + "/" + row.getString(2) + "/" + row.getString(3) : null;
        } catch (RuntimeException e) {
            // The table is being rewritten.
            return "?";
        }
    }

    private boolean storedAs(String packageName, String state) {
        // String.valueOf turns a missing row into "null", which never equals a state, so polling
        // goes on.
        return String.valueOf(stored(packageName)).equals(state);
    }

    /** Moves the package's stored query and download dates back by the hours given, as time passing would. */
    private void age(String packageName, long hours) {
        // The date is written as MEDIUM date-time text in Locale.US; 96 hours moves it back 96 ×
        // 3,600,000 = 345,600,000 ms.
        String then = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US)
                .format(new Date(System.currentTimeMillis() - hours * 3600000L));
        ContentValues values = new ContentValues();
        values.put("last_query_date", then);
        values.put("last_http_get_date", then);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("MirrorLinkServerDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Exactly one row must change, so a package missing from the table fails here instead
            // of aging nothing.
            assertEquals(1, db.update("appdevcertinfo", values, "packagename = ?", new String[] {packageName}));
        }
    }

    /** The app entry of the head unit's application list, or null. */
    private static String listed(HeadUnit headUnit, String name) throws Exception {
        // The "*" filter asks for all apps; the AppListing value is then split by hand.
        String list = HeadUnit.value(headUnit.soap("TmApplicationServer", "GetApplicationList",
                "AppListingFilter", "*", "ProfileID", "0"), "AppListing");
        // Each piece runs from one "<app>" to the next, so the returned entry includes the app's
        // closing tags.
        for (String entry : list.split("<app>")) {
            if (entry.contains("<name>" + name + "</name>")) {
                return entry;
            }
        }
        return null;
    }

    private void restart() {
        phone.stop();
        // The next session's device description URL is logged anew.
        ShadowLog.clear();
        // The database and stored preferences are kept, so the next start() behaves like a start
        // after a reboot.
        phone = new MirrorLinkStart();
    }

    @Test
    public void firstRunDownloadsValidatesChecksAndStores() throws Exception {
        MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        // install returns what the server's status and error calls take, so the answer is tied to
        // that app.
        server.status(MirrorLinkApps.install(app, "com.example.music", "Music", 1, "ACMS"), CertificateServer.REVOKED);
        server.error(MirrorLinkApps.install(app, "com.example.radio", "Radio", 2, "ACMS"), 800);
        HeadUnit headUnit = start();

        // Each app gets its own outcome: a valid chain, a revoked certificate, and a query error
        // left to retry.
        assertEquals("VALID VALID/VALID/VALID", stored("com.example.navi"));
        assertEquals("INVALID INVALID/UNCHECKED/UNCHECKED", stored("com.example.music"));
        assertEquals("UNCHECKED RETRY_QUERY/UNCHECKED/UNCHECKED", stored("com.example.radio"));
        String navi = listed(headUnit, "Navi");
        // The valid app is listed with trust level 0xA0, and the revoked one below with 0x80 and
        // no certificate URL.
        assertTrue(navi, navi.contains("<trustLevel>0xA0</trustLevel></displayInfo>"));
        assertTrue(navi, navi.contains("<iconList><icon><mimetype>image/png</mimetype>"));
        String url = HeadUnit.value(navi, "appCertificateURL");
        assertNotNull(url);
        // The head unit reads the app certificate the server downloaded.
        String description = MirrorLinkStart.descriptionUrl();
        try (InputStream in = new URL(description.substring(0, description.indexOf('/', 8)) + url).openStream()) {
            X509Certificate certificate = CertUtils.parseCertificate(in);
            assertEquals("CN=com.example.navi,O=Example", certificate.getSubjectX500Principal().getName());
            // The issuer must be the CA the test server signs with, which shows the file served is
            // the one that was downloaded.
            assertEquals("CN=Stand-in ACMS CA,O=Stand-in Certificate Authority", certificate.getIssuerX500Principal().getName());
        }
        String music = listed(headUnit, "Music");
        assertTrue(music, music.contains("<trustLevel>0x80</trustLevel></displayInfo>"));
        assertFalse(music, music.contains("appCertificateURL"));
    }

    @Test
    public void revocationChecksOnDemandFollowTheServer() {
        String navi = MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        String music = MirrorLinkApps.install(app, "com.example.music", "Music", 1, "ACMS");
        start();
        listen("com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK", "com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE",
                "com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE");

        // One app: its certificate is revoked, and the new download is refused (900).
        server.status(music, CertificateServer.REVOKED);
        send("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK", "com.example.music");
        // The state is written after DONE may be sent, so the row is polled separately below.
        assertTrue(phone.runUntil(() -> broadcasts.contains("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE"), 20000));
        assertTrue(phone.runUntil(() -> storedAs("com.example.music", "INVALID INVALID/INVALID/INVALID"), 5000));

        // All apps, with progress: the server no longer knows the navigation app's certificate.
        broadcasts.clear();
        server.status(navi, CertificateServer.UNKNOWN);
        // With no package the broadcast carries no extra, and every installed app is checked.
        send("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK_ALL", null);
        assertTrue(phone.runUntil(() -> broadcasts.contains("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE"), 20000));
        // Two apps give progress 0/2, 1/2, 2/2 in order, then one ALL_DONE, with nothing in
        // between.
        assertEquals("[com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK 0/2, com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK 1/2,"
                + " com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK 2/2, com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE]",
                broadcasts.toString());
        // An unknown answer marks only the revoke status INVALID; download and validation stay
        // VALID.
        assertEquals("INVALID VALID/VALID/INVALID", stored("com.example.navi"));
    }

    @Test
    public void theAlarmRechecksWhatIsDueAndCompletes() throws Exception {
        // Committed before the session starts, so the first load reads it.
        app.getSharedPreferences("com.htc.mirrorlinkserver", Context.MODE_PRIVATE).edit().putBoolean("connected_ml_client_once", true).commit();
        String navi = MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        start();
        // The query timer runs at half the query period (168 h) plus 3 s.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Half of 168 h plus 3 s is 302,400,000 + 3,000 = 302,403,000 ms ahead; the 5 s tolerance
        // covers the time since the alarm was set.
        assertEquals(168 * 3600000L / 2 + 3000, app.getSharedPreferences(CertHandler.class.getName(), Context.MODE_PRIVATE)
                .getLong("expiry_time", 0) - System.currentTimeMillis(), 5000);

        // Four days later the certificate has been revoked; the phone restarted meanwhile.
        restart();
        // 96 h is past the 84 h half period of the timer.
        age("com.example.navi", 96);
        server.status(navi, CertificateServer.REVOKED);
        start();
        // Starting alone does not recheck the aged row; it stays VALID until the alarm fires.
        assertEquals("VALID VALID/VALID/VALID", stored("com.example.navi"));
        // Fires the scheduled alarm's PendingIntent directly, as the system would.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        assertTrue(phone.runUntil(() -> storedAs("com.example.navi", "INVALID INVALID/INVALID/INVALID"), 20000));
        // The check counts as complete once connectionCounter is back at zero.
        assertTrue(phone.runUntil(() -> MirrorLinkConnectionReceiver.connectionCounter == 0, 5000));
    }

    @Test
    public void offlineTheCheckWaitsForTheNetworkJob() throws Exception {
        MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so it can be restored once the device is online again.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertEquals("UNCHECKED UNCHECKED/UNCHECKED/UNCHECKED", stored("com.example.navi"));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Job ID 2 is the pending network job that runs the check when the device is online.
        assertNotNull(jobs.getPendingJob(2));

        // The network is back: the system runs the job.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The system is not asked to run the job: the test builds the job service and calls
        // onStartJob itself.
        CertJobService service = Robolectric.buildService(CertJobService.class).create().get();
        service.onStartJob(jobParameters(2));
        assertTrue(phone.runUntil(() -> storedAs("com.example.navi", "VALID VALID/VALID/VALID"), 20000));
        // The service must report the job finished once the check is stored.
        assertTrue(phone.runUntil(() -> shadowOf(service).getIsJobFinished(), 5000));
        assertTrue(phone.runUntil(() -> MirrorLinkConnectionReceiver.connectionCounter == 0, 5000));
    }

    /** The parameters the system hands a job service, for the job id. */
    private static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            // The constructor with the most parameters is chosen; on a tie the first found is
            // kept.
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) {
                widest = constructor;
            }
        }
        Object[] arguments = new Object[widest.getParameterCount()];
        Class<?>[] types = widest.getParameterTypes();
        for (int i = 0; i < arguments.length; i++) {
            // Every int parameter gets the job ID and every boolean false; any other primitive
            // type would get null and make newInstance throw.
            arguments[i] = types[i] == int.class ? jobId : types[i] == boolean.class ? false : null;
        }
        // The system's constructors are not public, so access is forced.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(arguments);
    }

    @Test
    public void gracePeriodsRunOutOnTheNextStart() throws Exception {
        MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        MirrorLinkApps.install(app, "com.example.music", "Music", 1, "ACMS");
        start();
        restart();
        // Past the drive grace period (720 h) only restricted use ends; past the base one (2160 h)
        // the app is no longer certified.
        age("com.example.navi", 800);
        age("com.example.music", 2200);
        HeadUnit headUnit = start();
        // The navigation app keeps its certificate but loses its restricted-use category bit.
        String navi = listed(headUnit, "Navi");
        // The navigation app keeps trust 0xA0, but its content category drops to 0x0.
        assertTrue(navi, navi.contains("<displayInfo><contentCategory>0x0</contentCategory><trustLevel>0xA0</trustLevel>"));
        String music = listed(headUnit, "Music");
        // Past the base period the app is listed like an uncertified one, with trust 0x80.
        assertTrue(music, music.contains("<trustLevel>0x80</trustLevel></displayInfo>"));
    }

    @Test
    public void developerCertificatesLastWhileDevelopmentModeIsOn() {
        MirrorLinkApps.install(app, "com.example.devapp", "DevApp", 1, "DEVELOPER");
        start();
        assertEquals("VALID VALID/VALID/VALID", stored("com.example.devapp"));

        // The user switches development mode off in the settings.
        phone.show(new Intent(app, com.htc.mirrorlinkserver.settings.SettingsActivity.class));
        // The settings activity just shown is the last in the list.
        android.app.Activity settings = phone.activities.get(phone.activities.size() - 1);
        android.preference.SwitchPreference developMode = (android.preference.SwitchPreference)
                ((android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                        .findPreference("ml_develop_mode");
        // Switching the preference off must set cert_status to INVALID while the other three
        // statuses stay VALID.
        developMode.setChecked(false);
        assertTrue(phone.runUntil(() -> storedAs("com.example.devapp", "INVALID VALID/VALID/VALID"), 10000));
    }

    @Test
    public void installedAndRemovedAppsUpdateTheDatabase() throws Exception {
        HeadUnit headUnit = start();
        MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        // The package broadcast is what makes the server pick up the new app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.navi")));
        assertTrue(phone.runUntil(() -> storedAs("com.example.navi", "VALID VALID/VALID/VALID"), 20000));
        assertTrue(listed(headUnit, "Navi").contains("<trustLevel>0xA0</trustLevel></displayInfo>"));

        // The app is removed before the broadcast, so the server finds it gone when it handles the
        // broadcast.
        MirrorLinkApps.remove(app, "com.example.navi");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.navi")));
        // Null means the row is gone; "?" during a rewrite does not count.
        assertTrue(phone.runUntil(() -> stored("com.example.navi") == null, 20000));
        assertNull(listed(headUnit, "Navi"));
        // The counter back at zero shows that the work the install and removal started has
        // finished.
        assertTrue(phone.runUntil(() -> MirrorLinkConnectionReceiver.connectionCounter == 0, 5000));
    }

    @Test
    public void downloadAnswersAndValidationFailuresSetTheStates() throws Exception {
        server.error(MirrorLinkApps.install(app, "com.example.offline", "Offline", 1, "ACMS"), 801);
        server.error(MirrorLinkApps.install(app, "com.example.bad", "Bad", 1, "ACMS"), 400);
        server.error(MirrorLinkApps.install(app, "com.example.reserved", "Reserved", 1, "ACMS"), 901);
        // The trailing argument lists platform versions, the running SDK_INT among them, so this
        // device's version is on the list.
        MirrorLinkApps.install(app, "com.example.blocked", "Blocked", 1, "ACMS", "34," + Build.VERSION.SDK_INT);
        MirrorLinkApps.install(app, "com.example.changed", "Changed", 1, "ACMS");
        // The installed APK is rewritten before start(), so the first load validates the altered
        // file.
        change(app.getPackageManager().getApplicationInfo("com.example.changed", 0).sourceDir);
        start();

        // 801: the server is offline, the 75-minute alarm retries.
        assertEquals("UNCHECKED RETRY_ACMS_OFFLINE/UNCHECKED/UNCHECKED", stored("com.example.offline"));
        // Alarm job ID 3 is the one stored for the retry that the offline answer schedules.
        assertEquals(3, app.getSharedPreferences(CertHandler.class.getName(), Context.MODE_PRIVATE).getInt("alarm_job_id", -1));
        assertEquals("INVALID INVALID/UNCHECKED/UNCHECKED", stored("com.example.bad"));
        assertEquals("INVALID INVALID/UNCHECKED/UNCHECKED", stored("com.example.reserved"));
        // A blacklisted platform version is retried later; an APK that no longer has its appID is not certified.
        assertEquals("UNCHECKED RETRY_QUERY/RETRY_QUERY/UNCHECKED", stored("com.example.blocked"));
        assertEquals("INVALID INVALID/UNCHECKED/UNCHECKED", stored("com.example.changed"));
    }

    /** Changes a file of the installed APK, its manifest digest with it, as a modified app has. */
    private static void change(String apk) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Manifest manifest;
        // The whole jar is read and closed before the output stream below truncates the same file.
        try (JarFile jar = new JarFile(apk)) {
            manifest = new Manifest(jar.getManifest());
            for (JarEntry entry : Collections.list(jar.entries())) {
                // META-INF entries are dropped; JarOutputStream writes only the new manifest, so
                // the signature files are not copied.
                if (!entry.getName().startsWith("META-INF/")) {
                    entries.put(entry.getName(), jar.getInputStream(entry).readAllBytes());
                }
            }
        }
        // classes.dex is replaced; as an existing key it keeps its place in the LinkedHashMap's
        // order.
        entries.put("classes.dex", "dex\n035\0changed".getBytes(StandardCharsets.UTF_8));
        // The manifest must already have a classes.dex section, or getAttributes gives null; its
        // digest is updated to match the new bytes.
        manifest.getAttributes("classes.dex").putValue("SHA-256-Digest", Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(entries.get("classes.dex"))));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(apk), manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }
}
