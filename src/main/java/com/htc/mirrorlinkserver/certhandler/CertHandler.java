/*
 * Maintains the certificate and revocation state of installed MirrorLink-aware apps in a Hashtable
 * keyed by package name, mirrored row for row into the appdevcertinfo SQLite table. initialize()
 * wires up the receiver, database, preferences and validator, then starts this thread. Its run()
 * either reloads stored rows and reconciles them with installed packages or, on first boot, scans
 * apps and downloads their certificates. Until run() finishes, updating stays true, and
 * runRevocationCheck() and the install and removal handlers block in waitForLock(). For each app
 * the path is download, chain verification, OCSP check and grace-period ageing, with outcomes kept
 * as statuses, flags, alarms, jobs and callback disconnects.
 */
package com.htc.mirrorlinkserver.certhandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.mirrorlinkserver.AlarmExpiredReceiver;
import com.htc.mirrorlinkserver.certhandler.CertEnums.AppCheckResult;
import com.htc.mirrorlinkserver.certhandler.CertEnums.CertSource;
import com.htc.mirrorlinkserver.certhandler.CertEnums.CertValidity;
import com.htc.mirrorlinkserver.certhandler.CertEnums.DownloadStatus;
import com.htc.mirrorlinkserver.certhandler.CertEnums.InfoField;
import com.htc.mirrorlinkserver.certhandler.CertEnums.OcspResponseCode;
import com.htc.mirrorlinkserver.certhandler.CertEnums.OcspResponseStatus;
import com.htc.mirrorlinkserver.certhandler.CertEnums.QueryResult;
import com.htc.mirrorlinkserver.certhandler.CertEnums.StoredField;
import com.htc.mirrorlinkserver.certhandler.CertEnums.ValidationError;
import com.htc.mirrorlinkserver.model.AppDescriptor;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ChannelConfig;
import com.htc.mirrorlinkserver.model.ContentGroup;
import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.TextCallback;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.net.CertDatabaseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.spongycastle.asn1.ASN1OctetString;

public class CertHandler extends Thread { 
    
	private static String TAG = "[MirrorLinkServer]" + CertHandler.class.getSimpleName();

    /**
     * X.509 factory created in initialize(); extractDeveloperId() parses with it, so that method
     * must not run before initialize() has succeeded.
     */
    private CertificateFactory certificateFactory = null;

    /**
     * Handle on the certificate table; refreshDatabase() replaces it each time the table is
     * rebuilt, and updateDatabase() checks it is open before writing.
     */
    private SQLiteDatabase database = null;

    private Context context = null;

    private PackageManager packageManager  = null;

    /**
     * Used only by isNetworkConnected(), which gates downloads and OCSP queries.
     */
    private ConnectivityManager connectivityManager = null;

    /**
     * Both schedulers are driven by scheduleJob(): alarms carry the timed rechecks, and only
     * schedule id 2 also queues a network-gated job.
     */
    private JobScheduler jobScheduler = null;
    private AlarmManager alarmManager = null;

    /**
     * Used only when an oversized icon is scaled into a new BitmapDrawable in loadAppIcon().
     */
    private Resources resources = null;

    /**
     * Points at CertJobService, the target of the persisted job that scheduleJob(2) queues.
     */
    private ComponentName componentName = null;

    /**
     * Source of the database; refreshDatabase() has it drop and recreate the table before every
     * entry is rewritten.
     */
    private CertDatabaseHandler dbHelper = null;

    /**
     * Private preferences named after this class, set in initialize(). They hold the three periods
     * in hours (Query_Period, Drive_Base_Period, Base_Grace_Period) plus alarm_job_id and
     * expiry_time, so scheduling and grace checks need initialize() to have run.
     */
    private SharedPreferences preferences = null;

    /**
     * Supplies the current status string used as the foreground entity, and receives connect,
     * connectWith, disconnectFrom and reset calls when apps change.
     */
    private CertificateCallback callback = null;

    /**
     * Told the package name each time updateDatabase() finds the database open, before the write
     * itself.
     */
    private TextCallback listener = null;

    /**
     * Does the network work: certificate download, chain verification and OCSP. It also exposes
     * the last error codes and the three periods that saveQueryPeriods() copies.
     */
    private OcspCertificateValidator ocspClient = null;

    /**
     * In-memory table of apps keyed by package name, created in initialize(). The receiver
     * threads, this thread and public callers all read and write it, and every database rewrite is
     * built from it.
     */
    private Hashtable<String, AppDevCertInfo> certificates = null;

    /**
     * Derived in initialize() and required for developer certificates; without it
     * downloadCertificateFromAcms() leaves a developer app untouched.
     */
    private String serverId;

    /**
     * True from the start of initialize() until the end of run(); volatile so waitForLock()
     * callers on other threads see the change.
     */
    private volatile boolean updating = false;

    /**
     * Monitor for waitForLock() and for the notifyAll() at the end of run().
     */
    private Object lock = null;
    /**
     * One PendingIntent is shared by all schedule ids, so arming any alarm replaces the previous
     * one, and cancelJob() removes whichever is set.
     */
    private PendingIntent alarmIntent = null;

    /**
     * Package names ignored both when loading rows and when scanning installed apps.
     */
    private List<String> blacklist = null;

    /**
     * Outcome of the latest download or check. reportStatusError() turns it into a toast, and the
     * next four fields give the detail for the failure kinds that need it.
     */
    private CertEnums.AppCheckResult errorStatus = CertEnums.AppCheckResult.OK;

    /**
     * Filled from the validator after a failed chain verification; shown when errorStatus is
     * VALIDATION_FAILED.
     */
    private ValidationError validationResult = ValidationError.None;

    /**
     * Filled after a failed download; it selects the retry plan in downloadCertificateFromAcms()
     * and the message for DOWNLOAD_FAILED.
     */
    private DownloadStatus downloadError = DownloadStatus.OK;

    /**
     * OCSP response status and response code from the last failed check. reportStatusError()
     * prefers the status message whenever the status is not successful.
     */
    private OcspResponseStatus ocspRespStatus = OcspResponseStatus.OCSP_RESP_STATUS_SUCCESSFUL;

    private OcspResponseCode ocspRespState = OcspResponseCode.OCSP_RESPONSE_GOOD;

    /**
     * Only caches system services and builds the alarm intent; the table, preferences, database
     * and validator stay null until initialize().
     */
    public CertHandler(Context context,CertificateCallback callback, TextCallback listener) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.componentName = new ComponentName(context, CertJobService.class);
        this.resources = context.getResources();

        blacklist = new ArrayList<>();
        blacklist.add("com.android.phone");
        this.callback = callback;
        this.listener = listener;

		lock=new Object();

        // The alarm broadcast is addressed explicitly to AlarmExpiredReceiver with the
        // CERT_VALIDITY_START action, using request code 0 and no flags.
        Intent intent = new Intent(context, AlarmExpiredReceiver.class);
        intent.setAction("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_START");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0); 
    }

    /**
     * Receives the manual-trigger broadcasts registered in initialize(). Each action does its
     * network and database work on a new thread so the receiver returns at once.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Ignores intents without an action, or with an empty one, before matching the action
        // strings exactly.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent==null) {
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                return;
            } else if (action.isEmpty() == true) {
                return;
            }

            Log.d(TAG, "Manual Trigger Broadcast received: " + intent.getAction());
            if (action.equals("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK_ALL")) {
                // Without EXTRA_DEV_CHECK every app is rechecked with progress broadcasts; with
                // it, only developer-signed apps are downloaded again.
                final boolean devCheck = intent.getBooleanExtra("EXTRA_DEV_CHECK", false);
                Thread thread=new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG,"User--Triggered started:: DevCheck="+devCheck);
                        if (devCheck == false) {
                            // Progress max is the entry count at the start, and the position rises
                            // after each app; for example, three apps give positions 0, 1, 2 and
                            // 3.
                            int size = certificates.size();
                            sendProgress("com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK", size, 0);
                            Enumeration<String> packageNames = certificates.keys();
                            int count = 0;
                            while (packageNames.hasMoreElements()) {
                                String name = packageNames.nextElement();
                                // recheckApp() keeps the downloaded chain and reruns only
                                // verification and OCSP.
                                recheckApp(name);
                                sendProgress("com.htc.mirrorlinkserver.intent.UPDATE_REVOCATION_CHECK", size, ++count);
                            }

                            // The whole table is rewritten once after the loop rather than once
                            // per app.
                            refreshDatabase();
                        } else {
                            Collection<AppDevCertInfo> certInfos = certificates.values();
                            for (AppDevCertInfo entry : certInfos) {
                                if (entry.getCertSource() == CertEnums.CertSource.DEVELOPER) {
                                    String packageName = entry.getCertificateInfo().getKey(); 
                                    // Resetting the download status is what lets
                                    // downloadCertificateFromAcms() proceed, since it ignores apps
                                    // whose download status is VALID or INVALID.
                                    entry.setCertDownloadStatus(CertValidity.UNCHECKED);
                                    downloadCertificateFromAcms(packageName, true /*check revocation*/);
                                }
                            }

                            refreshDatabase();
                        }
                        Log.d(TAG,"User--Triggered ended");

                        // Completion is announced before the refreshed app list, and the Done
                        // toast follows unconditionally here, unlike the single-app actions.
                        Intent intent = new Intent("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_ALL_DONE");
                        LocalBroadcastManager.getInstance(CertHandler.this.context).sendBroadcast(intent);

                        broadcastAppList();
						showMessage("Done");
                    }
                });
                thread.start();
            } else if (action.equals("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK")) {
                final String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME"); 
                Thread thread=new Thread(new Runnable() {

                    @Override
                    public void run() {
                        recheckApp(packageName);

                        refreshDatabase();

                        Intent intent = new Intent("com.htc.mirrorlinkserver.intent.REVOCATION_CHECK_DONE");
                        LocalBroadcastManager.getInstance(CertHandler.this.context).sendBroadcast(intent);

                        broadcastAppList();

						// reportStatusError() returns true only when errorStatus is OK. Otherwise
						// it has already shown the error toast, so Done appears only after
						// success.
						if (reportStatusError() == true) {
							showMessage("Done");
						}
                    }
                });
                thread.start();
            } else if (action.equals("com.htc_mirrorlinkserver.intent.INVALIDATE_DEV_ID_CERT")) {
                // Marks every developer-signed entry INVALID and rewrites the database only if at
                // least one entry changed; no progress, completion or app-list broadcast follows.
                Thread thread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isModified = false;
                            
                        Collection<AppDevCertInfo> certInfos = certificates.values();
                        for (AppDevCertInfo entry : certInfos) {
                            if (entry.getCertSource() == CertEnums.CertSource.DEVELOPER) {
                                entry.setCertStatus(CertValidity.INVALID);
                                isModified = true;
                            }
                        }

                        if (isModified == true) {
                            refreshDatabase();
                        }
                    }
                });
                thread.start();
            } else if (action.equals("com.htc_mirrorlinkserver.intent.DOWNLOAD_ALL_CERTIFICATION")) {
                Thread thread=new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "Download all certificates");
                        // Same progress pattern as the full revocation check, but
                        // downloadCertificate() first clears all four statuses, forcing a fresh
                        // download for every app.
                        int size = certificates.size();
                        sendProgress("com.htc.mirrorlinkserver.intent.UPDATE_CERT_DOWNLOAD", size, 0);
                        Enumeration<String> packageNames = certificates.keys();
                        int count = 0;
                        while (packageNames.hasMoreElements()) {
                            String name = packageNames.nextElement();
                            downloadCertificate(name);
                            sendProgress("com.htc.mirrorlinkserver.intent.UPDATE_CERT_DOWNLOAD", size, ++count);
                        }

                        refreshDatabase();

                        Intent intent = new Intent("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_ALL_DONE");
                        LocalBroadcastManager.getInstance(CertHandler.this.context).sendBroadcast(intent);

                        broadcastAppList();
						showMessage("Done");
                    }
                });
                thread.start();
            } else if (action.equals("com.htc_mirrorlinkserver.intent.DOWNLOAD_CERTIFICATION")) {
                final String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME"); 
                Thread thread=new Thread(new Runnable() {

                    @Override
                    public void run() {
                        downloadCertificate(packageName);

                        refreshDatabase();

                        Intent intent = new Intent("com.htc.mirrorlinkserver.intent.CERT_DOWNLOAD_DONE");
                        LocalBroadcastManager.getInstance(CertHandler.this.context).sendBroadcast(intent);

                        broadcastAppList();

						if (reportStatusError() == true) {
							showMessage("Done");
						}
                    }
                });
                thread.start();
            } else if (action.equals("com.htc.mirrorlinkserver.intent.REQUEST_APP_LIST")) {
                // REQUEST_APP_LIST only rebroadcasts the current list. Its action string is
                // spelled with a dot after htc, as in the filter built in initialize().
                Thread thread=new Thread(new Runnable() {

                    @Override
                    public void run() {
                        broadcastAppList();
                    }
                });
                thread.start();
            }
        }
    };

    /**
     * Answers REQUEST_APP_LIST and follows each manual action. It gathers the entries whose
     * Application reports isEnabled() as false and sends them as a parcelable list inside a
     * Bundle, both stored under EXTRA_APP_LIST.
     */
    private void broadcastAppList() {
        Intent intent = new Intent("com.htc.mirrorlinkserver.intent.RESPONSE_APP_LIST");
        ArrayList<AppDevCertInfo> list = new ArrayList<>();
        Enumeration<String> packageNames = certificates.keys();
        while (packageNames.hasMoreElements()) {
            String name = packageNames.nextElement();
            AppDevCertInfo certInfo = certificates.get(name);
            if (certInfo.getCertificateInfo().isEnabled() == false) {
                list.add(certInfo);
            }
        }


        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("EXTRA_APP_LIST", list);
        intent.putExtra("EXTRA_APP_LIST", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts one progress step locally; the action string tells listeners which operation the
     * step belongs to.
     */
    private void sendProgress(String action, int max, int pos) {
        Log.d(TAG, "updateProgress : " + action + ", " + max + ", " + pos);
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_PROGRESS_MAX", max);
        intent.putExtra("EXTRA_PROGRESS_CURRENT", pos);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds one table row. The key goes to packagename and the app identifier to app_id. Statuses
     * are stored as enum names, which toCertValidity() and toSigningEntity() read back. The
     * Application object is flattened into the app_data blob with Parcel, and
     * loadCertificatesFromCursor() reverses this through Application.CREATOR.
     */
    private ContentValues buildContentValues(String packageName, AppDevCertInfo certInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StoredField.packagename.toString(), packageName);
        contentValues.put(StoredField.app_id.toString(), certInfo.getPackageName());
        contentValues.put(StoredField.signature_array.toString(), certInfo.getSignatureArray());
        contentValues.put(StoredField.signing_entity.toString(), sourceToString(certInfo.getCertSource()));
        contentValues.put(StoredField.cert_download_status.toString(), validityToString(certInfo.getCertDownloadStatus()));
        contentValues.put(StoredField.cert_valid_status.toString(), validityToString(certInfo.getCertValidStatus()));
        contentValues.put(StoredField.cert_revoke_status.toString(), validityToString(certInfo.getCertRevokeStatus()));
        contentValues.put(StoredField.cert_status.toString(), validityToString(certInfo.getCertStatus()));
        contentValues.put(StoredField.root_certificate.toString(), certInfo.getRootCertificate());
        contentValues.put(StoredField.intermediate_certificate.toString(), certInfo.getIntermediateCertificate());
        contentValues.put(StoredField.last_query_date.toString(), certInfo.getLastQueryDate());
        contentValues.put(StoredField.first_cert_retrieval_date.toString(), certInfo.getFirstCertRetrievalDate());
        contentValues.put(StoredField.last_http_get_date.toString(), certInfo.getLastHttpGetDate());

        // The parcel is taken from the pool and handed back with recycle() once marshall() has
        // produced the bytes.
        Parcel parcel = Parcel.obtain();
        certInfo.getCertificateInfo().writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        contentValues.put(StoredField.app_data.toString(), bytes);
        parcel.recycle();

        return contentValues;
    }

    /**
     * Maps each source to its enum name; anything not listed falls back to UNKNOWN.
     */
    private String sourceToString(CertSource entity) {
        String ret;
        
        switch (entity) {
            case CCC:
                ret = CertSource.CCC.toString();
                break;
            case ACMS:
                ret = CertSource.ACMS.toString();
                break;
            case DEVELOPER:
                ret = CertSource.DEVELOPER.toString();
                break;
            case UNKNOWN:
                ret = CertSource.UNKNOWN.toString();
                break;
            default:
                ret = CertSource.UNKNOWN.toString();
                break;
        }

        return ret;
    }
                
    /**
     * Stores each validity by its enum name; any value without its own case is stored as
     * UNCHECKED.
     */
    private String validityToString(CertValidity status) {
        String ret;

        switch (status) {
            case VALID:
                ret = CertValidity.VALID.toString();
                break;
            case INVALID:
                ret = CertValidity.INVALID.toString();
                break;
            case UNCHECKED:
                ret = CertValidity.UNCHECKED.toString();
                break;
            case RETRY_QUERY:
                ret = CertValidity.RETRY_QUERY.toString();
                break;
            case RETRY_ACMS_OFFLINE:
                ret = CertValidity.RETRY_ACMS_OFFLINE.toString();
                break;
            case RETRY_DRIVE_GRACE:
                ret = CertValidity.RETRY_DRIVE_GRACE.toString();
                break;
            default:
                ret = CertValidity.UNCHECKED.toString();
                break;
        }

        return ret;
    }
                
    /**
     * Cancels the shared alarm whatever id set it and records -1 as the alarm owner, the value
     * scheduleJob() and checkRevocationStatus() test for. It then cancels the job with the given
     * id.
     */
    private void cancelJob(int id) {
        SharedPreferences.Editor editor = preferences.edit();
        alarmManager.cancel(alarmIntent);
        editor.putInt("alarm_job_id", -1);
        editor.apply();
        jobScheduler.cancel(id);
        Log.i(TAG, "cancelJob("+ id +")");
    }

    /**
     * Records which schedule id owns the alarm and its expiry in wall-clock milliseconds.
     * scheduleJob() compares that expiry with currentTimeMillis, while the alarm itself is set on
     * elapsed realtime.
     */
    private void storeAlarm(int id, long latency) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("alarm_job_id", id);
        editor.putLong("expiry_time", System.currentTimeMillis() + latency);
        editor.apply();
    }

    /**
     * Arms the single revocation alarm for one of three plans: id 1 is the periodic query, id 2 a
     * retry after the network was missing, and id 3 a retry after ACMS was offline. Any other id
     * schedules nothing and logs a zero window.
     */
    private void scheduleJob(int id) {
        long latency = 0;
        long backoff = 0;
        Log.d(TAG, "scheduleJob(" + id + ")");
                
        // The periodic query is not armed before a MirrorLink client has connected at least once,
        // and a non-positive query period cancels it instead.
        if (id == 1) {
            if (hasConnectedClient(context) == false) {
                Log.i(TAG, "Don't start the query timer because this device has never been connected to a MirorrLink client.");
                return;
            }

            int queryPeriod = preferences.getInt("Query_Period", 168);
            if (queryPeriod <= 0) {
                Log.d(TAG, "Query period is 0.");
                cancelJob(id);
                return;
            }

            // An alarm already recorded for id 1 with a future expiry is kept as it is; one whose
            // expiry has passed is cancelled and re-armed below.
            if (preferences.getInt("alarm_job_id", -1) == id) {
                long alarmTime = preferences.getLong("expiry_time", 0);
                String text = DateUtils.formatDateTime(context, alarmTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                if (alarmTime > System.currentTimeMillis()) {
                    Log.i(TAG, "Alarm is already set and its start time is " + text);
                    return;
                } else {
                    Log.e(TAG, "The expiry time is too old: " + text);
                    cancelJob(id);
                }
            }

            // Half of the query period plus a few seconds.
            latency = (queryPeriod * 3600000L / 2) + 3000;
            backoff = 15000;
            // Example for the default 168 hours: 168 × 3,600,000 / 2 = 302,400,000 ms, plus 3,000
            // gives 302,403,000 ms, about 84 hours. The long literal keeps the product out of int
            // arithmetic.
            long elapse = SystemClock.elapsedRealtime();
            storeAlarm(id, latency);
            // The alarm wakes the device somewhere inside a window of backoff milliseconds that
            // opens latency after now, on the elapsed-realtime clock.
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapse + latency,
                    backoff, alarmIntent);

            // If the job has been scheduled, cancel it.
            jobScheduler.cancelAll();
        } else if (id == 2) {
            // If id 2 already owns the alarm it is left alone whatever its expiry, and the job
            // below is not queued again either.
            if (preferences.getInt("alarm_job_id", -1) == id) {
                long alarmTime = preferences.getLong("expiry_time", 0);
                String text = DateUtils.formatDateTime(context, alarmTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                Log.i(TAG, "Alarm is already set and its start time is " + text);
                return;
            }

            int basePeriodInHours = preferences.getInt("Drive_Base_Period", 720);
            // Don't check revocation period within 15mins.
            long minimal = 900000L;
            // Example: the default 720 hours gives 720 × 3,600,000 / 10 = 259,200,000 ms (72
            // hours). A 2-hour base gives 720,000 ms, which is raised to the 900,000 ms floor.
            latency = basePeriodInHours * 3600000L / 10; // At 10% of total drive time
            latency = Math.max(latency, minimal);

            backoff = 15000; // 15 seconds window to schedule the waking up.
            storeAlarm(id, latency);

            Log.i(TAG, "minWaitInMills=" + latency);
            long elapse = SystemClock.elapsedRealtime();
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapse + latency,
                    backoff, alarmIntent);

            // Schedule the job.
            JobInfo.Builder builder = new JobInfo.Builder(2, componentName);
            // The job runs in CertJobService once any network is available and survives a reboot,
            // so id 2 has two triggers: the alarm and connectivity.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(true);
            JobInfo job = builder.build();
            jobScheduler.schedule(job);
        } else if (id == 3) {
            // Cancel all jobs
            jobScheduler.cancelAll();
            // Cancel all alarms
            alarmManager.cancel(alarmIntent);
            // Set up a new alarm to re-check all apps in order to update the certificate status.
            latency = 4500000L;
            // Here the alarm is 4,500,000 ms (75 minutes) away with a one-hour window, after all
            // jobs and any earlier alarm have been dropped.
            backoff = 3600000L;
            long elapse = SystemClock.elapsedRealtime();
            storeAlarm(id, latency);
            alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapse + latency,
                    backoff, alarmIntent);
        }

        // Logs the window as elapsed-time text; formatElapsedTime takes seconds, hence the
        // division by 1000.
        Log.i(TAG, "Next run time window: " +
                DateUtils.formatElapsedTime(latency / 1000) + "-" +
                DateUtils.formatElapsedTime((latency + backoff) / 1000));
    }


    /**
     * Rebuilds the table from a query over all columns. Each column is read by the ordinal of its
     * InfoField constant, so InfoField must list the columns in table order. Blacklisted rows are
     * skipped. The key comes from the packagename column, while APP_ID becomes the app identifier.
     */
    private void loadCertificatesFromCursor(Cursor cursor) {
        cursor.moveToFirst();

        // Iterates by count and calls moveToNext() on every path, including skipped rows, so the
        // cursor stays in step with i.
        for (int i=0; i < cursor.getCount(); i++) {
            String packageName = cursor.getString(InfoField.PACKAGE_NAME.ordinal());
            if (packageName != null && blacklist.contains(packageName)) {
                cursor.moveToNext();
                continue;
            }

            AppDevCertInfo certInfo = new AppDevCertInfo();

            certInfo.setPackageName(cursor.getString(InfoField.APP_ID.ordinal()));

            certInfo.setSignatureArray(cursor.getBlob(InfoField.SIGNATURE_ARRAY.ordinal()));

            certInfo.setCertSource(
                    toSigningEntity(cursor.getString(InfoField.SIGNING_ENTITY.ordinal())));

            certInfo.setCertDownloadStatus(
                    toCertValidity(cursor.getString(InfoField.CERT_DOWNLOAD_STATUS.ordinal())));

            certInfo.setCertValidStatus(
                    toCertValidity(cursor.getString(InfoField.CERT_VALID_STATUS.ordinal())));

            certInfo.setCertRevokeStatus(
                    toCertValidity(cursor.getString(InfoField.CERT_REVOKE_STATUS.ordinal())));
			
            certInfo.setCertStatus(
                    toCertValidity(cursor.getString(InfoField.CERT_STATUS.ordinal())));
				
            certInfo.setRootCertificate(
                    cursor.getBlob(InfoField.ROOT_CERTIFICATE.ordinal()));

            certInfo.setIntermediateCertificate(
                    cursor.getBlob(InfoField.INTERMEDIATE_CERTIFICATE.ordinal()));

            certInfo.setLastQueryDate(
                    cursor.getString(InfoField.LAST_QUERY_DATE.ordinal()));

            certInfo.setFirstCertRetrievalDate(
                    cursor.getString(InfoField.FIRST_CERT_RETRIEVAL_DATE.ordinal()));

            certInfo.setLastHttpGetDate(
                    cursor.getString(InfoField.LAST_HTTP_GET_DATE.ordinal()));

            Parcel parcelData = Parcel.obtain();
            byte[] tempData = cursor.getBlob(InfoField.APPLICATION_DATA.ordinal());
            // The app_data blob is expected to be non-null. After unmarshall() the read position
            // sits at the end, so it is reset to 0 before the Application is recreated.
            parcelData.unmarshall(tempData, 0, tempData.length);
            parcelData.setDataPosition(0);
            certInfo.setCertificateInfo(Application.CREATOR.createFromParcel(parcelData));
            parcelData.recycle();

            putCertificate(packageName, certInfo);

            cursor.moveToNext();
        }
    }

    /**
     * Reverses sourceToString(); a string that matches no known source gives UNKNOWN.
     */
    private CertSource toSigningEntity(String entity) {
        CertSource ret = CertSource.UNKNOWN;
        
        if (entity.equals(CertSource.CCC.toString())) {
            ret = CertSource.CCC;
        } else if (entity.equals(CertSource.ACMS.toString())) {
            ret = CertSource.ACMS;
        } else if (entity.equals(CertSource.DEVELOPER.toString())) {
            ret = CertSource.DEVELOPER;
        }

        return ret;
    }
                
    /**
     * Reverses validityToString(); the stored UNCHECKED name and any unrecognised string both give
     * UNCHECKED.
     */
    private CertValidity toCertValidity(String status) {
        CertValidity ret = CertValidity.UNCHECKED;

        if (status.equals(CertValidity.VALID.toString())) {
            ret = CertValidity.VALID;
        } else if (status.equals(CertValidity.INVALID.toString())) {
            ret = CertValidity.INVALID;
        } else if (status.equals(CertValidity.RETRY_QUERY.toString())) {
            ret = CertValidity.RETRY_QUERY;
        } else if (status.equals(CertValidity.RETRY_ACMS_OFFLINE.toString())) {
            ret = CertValidity.RETRY_ACMS_OFFLINE;
        } else if (status.equals(CertValidity.RETRY_DRIVE_GRACE.toString())) {
            ret = CertValidity.RETRY_DRIVE_GRACE;
        }

        return ret;
    }
        
    /**
     * Writes the same flag value into the config status and, when present, into the channel level;
     * callers in this class pass 0, 128 or 160.
     */
    private void applyStatusFlags(Application appDesc, int status) {
        TimestampedStatus descGroup = appDesc.getConfig();
        descGroup.setStatus(status);
        ChannelConfig channelConfig = appDesc.getInfo();
        if (null != channelConfig) {
            channelConfig.setLevel(status);
        }
    }

    /**
     * Attaches a PNG icon to the app description. It prefers the icon of the activity handling the
     * MirrorLink LAUNCH intent in that package, and otherwise uses the application icon. Only a
     * BitmapDrawable yields a bitmap, so any other drawable type, or an unknown package, adds no
     * icon.
     */
    private void loadAppIcon(AppDevCertInfo certInfo) {
        Drawable iconDrawable = null;
        Bitmap iconBitmap = null;
        try {
            Intent launchIntent = new Intent("com.mirrorlink.android.app.LAUNCH");
            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launchIntent.setPackage(certInfo.getCertificateInfo().getKey());
            ActivityInfo activity = launchIntent.resolveActivityInfo(packageManager, 0);
            if (activity == null) {
                iconDrawable = packageManager.getApplicationIcon(certInfo.getCertificateInfo().getKey());
            } else {
                iconDrawable = activity.loadIcon(packageManager);
            }

            if (iconDrawable instanceof BitmapDrawable) {
                iconBitmap =((BitmapDrawable)iconDrawable).getBitmap();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG,"Got Exception while getting Bitmap from PackageManager");
            e.printStackTrace();
        }

        if (iconBitmap != null && iconDrawable != null && resources != null) {
            // The icon path is the key's hash code as eight uppercase hex digits; a hash of -1,
            // for example, gives /upnp/FFFFFFFF.png. Certificate URLs in
            // downloadCertificateFromAcms() are named the same way.
            String iconName = String.format("%08X", certInfo.getCertificateInfo().getKey().hashCode());
            IconInfo info = new IconInfo();
            info.setDescription("/upnp/" + iconName + ".png");
            byte[] img;
            // An icon taller or wider than 144 pixels is stretched to exactly 144 by 144, so its
            // aspect ratio is not kept; smaller icons are encoded at their own size.
            if (iconBitmap.getHeight() > 144 || iconBitmap.getWidth() > 144) {
                Bitmap single = Bitmap.createScaledBitmap(iconBitmap, 144, 144, false);
                Drawable scaledDrawable =  new BitmapDrawable(resources, single);
                img = drawableToPng(scaledDrawable);
                // iconBitmap is swapped for the scaled bitmap so the reported height and width
                // match the encoded image.
                iconBitmap = ((BitmapDrawable)scaledDrawable).getBitmap();
            } else {
                img = drawableToPng(iconDrawable);
            }
            info.setHeight(iconBitmap.getHeight());
            info.setWidth(iconBitmap.getWidth());
            info.setMimeType("image/png");
            // A depth of 32 matches the ARGB_8888 bitmap that drawableToPng() renders into.
            info.setDepth(32);
            info.setData(img);

            certInfo.getCertificateInfo().addItem(info);
        }
    }

    /**
     * Renders the drawable at its intrinsic size onto an ARGB_8888 canvas and compresses it to
     * PNG; PNG is lossless, so the quality value of 100 has no effect.
     */
    private byte[] drawableToPng(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        return outStream.toByteArray();

    }


    /**
     * Fills appDesc from the XML carried in certificate extension 1.3.6.1.4.1.41577.2.1.
     * getExtensionValue() returns the DER-wrapped octet string, getInstance() unwraps it, and the
     * octets pass through a default-charset String to the parser. A parse failure is only logged.
     */
    private void updateCertificateInfo(X509Certificate cert, Application appDesc) {
        Log.d(TAG,"getNewCertificateInfo entry log.. to replace");

        CertXmlParser parser = null;
        ASN1OctetString oct = ASN1OctetString.getInstance(cert.getExtensionValue("1.3.6.1.4.1.41577.2.1"));
        byte[] xmlBytes = oct.getOctets();

        String xmlData = new String(xmlBytes);

        parser = new CertXmlParser();

        boolean ret = parser.parse(xmlData.getBytes(), appDesc);
        if (ret == false) {
            Log.e(TAG, "Error in Parsing Data");
            Log.d(TAG,"getNewCertificateInfo exit log.. not replaced is null");
        }
    }

    /**
     * Refreshes the app description only from a chain of two or more certificates, taking the
     * first as the app certificate; a null or single-element chain changes nothing.
     */
    private void updateCertificateInfoFromChain(List<X509Certificate> certificateChain, Application appDesc) {
        if (certificateChain != null) {
            if (certificateChain.size()>1) {
                X509Certificate appCertificate = certificateChain.get(0);
                updateCertificateInfo(appCertificate, appDesc);
            }
        }
    }

    private boolean isNetworkConnected() {
        // Check for the network connectivity
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Connected means there is an active network that reports isConnected(); having no active
        // network counts as offline.
        boolean ret = info != null && info.isConnected();

        if (ret == false) {
            Log.d(TAG, "No network connection");
        }

        return ret;
    }

    /**
     * Applies one change to the table. Action 1 inserts the current in-memory entry for the
     * package, which must exist; action 2 deletes its rows by packagename. Returns false only when
     * the database is missing or closed, or an IllegalStateException occurs. A failed insert (-1)
     * or a delete that matches no rows is logged but still returns true.
     */
    private boolean updateDatabase(int action, String packageName) {
        boolean ret = false;
        Log.d(TAG, "Update Database, Operation: " + action);

        if (database == null || database.isOpen() == false) {
            Log.d(TAG, "The database doesn't exist anymore or has been closed.");
            return ret;
        } else {
            // The listener hears of the change before it is written, and only when the database is
            // open.
            notifyListener(packageName);
        }

        try {
            if (action == 1) {
                AppDevCertInfo certInfo = certificates.get(packageName);
                ContentValues contentValues = buildContentValues(packageName, certInfo);
                long id = database.insert("appdevcertinfo", null /*unused*/, contentValues);

                if (id  == -1) {
                    Log.e(TAG, "Failed to insert the appInfo of " + packageName);
                }
            } else if (action == 2) {
                String[] arg = new String[1];
                arg[0] = packageName;
                String where = "packagename = ?";

                int count = database.delete("appdevcertinfo", where, arg);

                if (count == 0) {
                    Log.e(TAG, "Failed to delete the appInfo of " + packageName);
                } 
            }
            ret = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to insert or delete the data");
        }

        return ret;
    }

    private void notifyListener(String packageName) {
        if (listener != null) {
            listener.onTextReceived(packageName);
        }
    }

    /**
     * Lists activities handling the MirrorLink LAUNCH intent and keeps the packages that pass
     * isMirrorLinkApp() and are not blacklisted. With flag false (first boot) each one is
     * registered and put into the table. With flag true only the names are collected and returned,
     * so the first-boot call returns an empty list. A package with several LAUNCH activities is
     * processed once per activity.
     */
    private List<String> filterMirrorlinkApps(boolean flag) {
        List<AppDevCertInfo> sorted = new LinkedList<AppDevCertInfo>();
        List<String> list = new LinkedList<String>();

        Intent intent = new Intent();
        intent.setAction("com.mirrorlink.android.app.LAUNCH");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        List<ResolveInfo> applications = packageManager.queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS);
        Log.i(TAG, "No: of ML aware Apps available: " + applications.size());

        // now check which applications are actually MirrorlinkApps
        for (ResolveInfo info: applications) {
            String packageName = info.activityInfo.packageName;
            Log.d(TAG, "Processing Application::" + packageName);
            if (isMirrorLinkApp(packageName)) {
                if (blacklist.contains(packageName)) {
                    Log.d(TAG, packageName + " is blacklisted.");
                    continue;
                }

                if (flag == false) {
                    Log.i(TAG,"Loading Applications--First Boot Process");
                    AppDevCertInfo certInfo = new AppDevCertInfo();
                    // Entries whose registration throws are left out. Otherwise
                    // registerApplication() falls back to an empty description, so apps without a
                    // readable certificate are still added.
                    if (registerApplication(packageName, certInfo, null, null)) {
                        sorted.add(certInfo);
                    }
                } else {
                    Log.i(TAG,"Getting Application List Alone --Secondary Boot Process");
                    Log.i(TAG,"Adding to ML Application List in filterMirrorlinkApps::" + packageName);
                    list.add(packageName);
                }
            }
        }

        // Store the registered entries in sorted order.
        Collections.sort(sorted);
        // Entries are put into the table in the order given by AppDevCertInfo's compareTo.
        for (AppDevCertInfo entry : sorted) {
            putCertificate(entry.getCertificateInfo().getKey(), entry);
        }

        return list;
    }

    /**
     * An app counts as MirrorLink-aware only if it has an activity for LAUNCH and an activity for
     * TERMINATE, and requests com.mirrorlink.android.service.ACCESS_PERMISSION. An unknown package
     * yields false.
     */
    private boolean isMirrorLinkApp(String packageName) {
        boolean ret = false;


        Intent intent = new Intent();
        intent.setAction("com.mirrorlink.android.app.LAUNCH");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(packageName);
        List<ResolveInfo> launchActivity = packageManager.queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS);

        if (launchActivity.size() == 0) {
            Log.w(TAG, "Cannot find find the  com.mirrorlink.android.app.LAUNCH intent.");
            return ret;
        }

        intent = new Intent();
        intent.setAction("com.mirrorlink.android.app.TERMINATE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(packageName);
        List<ResolveInfo> exitActivity =  packageManager.queryIntentActivities(intent,
                PackageManager.GET_INTENT_FILTERS);
        if (exitActivity.size() == 0) {
            Log.w(TAG, "Cannot find find the  com.mirrorlink.android.app.TERMINATE intent.");
            return ret;
        }

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permission = packageInfo.requestedPermissions;
            // requestedPermissions is null when the app requests none; the empty array lets the
            // loop run and leaves the result false.
            if (permission == null) {
                permission = new String[0];
            }
            for (String name : permission) {
                if (name.equals("com.mirrorlink.android.service.ACCESS_PERMISSION")) {
                    ret = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (!ret) {
                Log.w(TAG, "Cannot find find the com.mirrorlink.android.service.ACCESS_PERMISSION.");
            }

        }

        return ret;
    }


    /**
     * Registers a newly found app, puts it in the table, downloads its certificate with an OCSP
     * check and inserts its row. It is synchronized on this, like checkRevocationStatus() and
     * refreshDatabase(), so these do not overlap. The entry must be in the table before the
     * download, because downloadCertificateFromAcms() looks it up there.
     */
    private synchronized boolean addApp(String packageName) {
        Log.d(TAG, "Adding new ML application to MlAppList for " + packageName);
        boolean ret = true;
        AppDevCertInfo certInfo = new AppDevCertInfo();
        if (registerAppWithoutCert(packageName, certInfo) == false) {
            Log.e(TAG, "Not a MirrorLink Application");
            ret = false;
        } else {
            putCertificate(packageName, certInfo);
            downloadCertificateFromAcms(packageName, true);
            updateDatabase(1, packageName);
        }

        return ret;
    }

    /**
     * Registers from the certificate bundled in the APK, if there is one, with no preset data
     * bytes.
     */
    private boolean registerAppWithoutCert(String packageName, AppDevCertInfo certInfo) {
        return registerApplication(packageName, certInfo, null /*certficate*/, null);
    }

    /**
     * Builds the app description for a package. With no certificate given, it reads
     * assets/self-signed.ccc.crt from the APK and keeps it only if it carries the CCC extension. A
     * usable certificate fills the description through applyCertificateInfo(); otherwise an empty
     * one is created. The key, raw certificate bytes and VNC settings are then set and the icon is
     * loaded. Returns false only if the package is unknown or the certificate cannot be encoded.
     */
    private boolean registerApplication(String packageName, AppDevCertInfo certInfo,
            X509Certificate cert, byte[] url) {
        boolean ret = false;
        try {
            // When a certificate is passed in, the url argument supplies the data bytes stored
            // below. When it is read from the APK, the file's raw bytes replace it, even if the
            // certificate is then dropped.
            byte[] tmpBytes = url;

            if (cert == null) {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(
                        packageName,
                        0 /* flag */);

                tmpBytes = readCcCertificate(appInfo);
                if (tmpBytes != null) {
                    cert = CertUtils.parseCertificate(tmpBytes);
                    if (cert != null) {
                        // We skip it if it is not a CCC certificate
                        if (cert.getExtensionValue("1.3.6.1.4.1.41577.2.1") == null) {
                            cert = null;
                        }
                    }
                }
            }

            if (cert != null) {
                // The encoded certificate is kept as the signature array even if the XML parse
                // below fails; extractDeveloperId() and the developer checks read it later.
                certInfo.setSignatureArray(cert.getEncoded());
                if (applyCertificateInfo(certInfo, cert) == false) {
                    cert = null;
                }
            }
            if (cert == null) {
                // Fallback description: a fresh Application with an empty config and channel info,
                // so later applyStatusFlags() and clearChannelFlag() calls find objects to update.
                certInfo.setCertificateInfo(new Application());
                certInfo.getCertificateInfo().setConfig(new TimestampedStatus());
                certInfo.getCertificateInfo().setInfo(new ChannelConfig());
            }
            certInfo.getCertificateInfo().setKey(packageName);
            certInfo.getCertificateInfo().setData(tmpBytes);
            if (certInfo.getCertificateInfo().getSettings() == null) {
                certInfo.getCertificateInfo().setSettings(new ProtocolInfo());
            }
            // Protocol id and format are both set to VNC for every registered app.
            certInfo.getCertificateInfo().getSettings().setProtocolId("VNC");
            certInfo.getCertificateInfo().getSettings().setFormat("VNC");

            loadAppIcon(certInfo);

            ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Determine whether this device has ever been connected to a MirrorLink client.
     * @param context The context of the application.
     * @return true if a client has been connected at least once.
     */
    public static boolean hasConnectedClient(Context context) {
        // Reads a flag from the shared preferences file com.htc.mirrorlinkserver rather than from
        // this class's own preferences. This class only reads the flag, and a null context gives
        // false.
        boolean once = false;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("com.htc.mirrorlinkserver", 0);
            once = pref.getBoolean("connected_ml_client_once", false);
            if (once == false) {
                Log.d(TAG, "The ML server has never been connected to an ML client.");
            }
        }

        return once;
    }

    /**
     * Ages every entry at startup. The reset results from checkGracePeriods() are ignored here,
     * and the changes stay in memory until the next database rewrite.
     */
    private void applyGracePeriods() {
        Collection<AppDevCertInfo> certInfos = certificates.values();
        for (AppDevCertInfo entry : certInfos) {
            checkGracePeriods(entry);
        }
    }

    /**
     * Replaces the description with a fresh Application parsed from the certificate XML; on
     * failure it is set to null and false is returned. On success the app identifier comes from
     * the parsed name, and the source and flags come from the signing entities. Each entity
     * overwrites the previous result, so the last one decides: [CCC, ACMS] gives ACMS with flag
     * 128. An unknown last entity sets UNKNOWN but leaves the flags set by earlier entries.
     */
    private boolean applyCertificateInfo(AppDevCertInfo certInfo, X509Certificate certificate) {
        boolean ret = false;
        certInfo.setCertificateInfo(new Application());

        Application appDesc = certInfo.getCertificateInfo();
        ret = checkAppCertificate(appDesc, certificate);
        if (ret == false) {
            certInfo.setCertificateInfo(null);
        } else {
            certInfo.setPackageName(appDesc.getName());
            List<AppDescriptor> signingEntity = appDesc.getCallback().getItems();

            // A config is ensured before applyStatusFlags(), which writes into it without a null
            // check.
            if (certInfo.getCertificateInfo().getConfig() == null) {
                certInfo.getCertificateInfo().setConfig(new TimestampedStatus());
            }

            // With no signing entities at all the source is UNKNOWN and the flag 0, which
            // downloadCertificateFromAcms() later treats as invalid.
            if(signingEntity.isEmpty()) {
                Log.e(TAG, "Entity List is Empty");
                certInfo.setCertSource(CertSource.UNKNOWN);
                applyStatusFlags(certInfo.getCertificateInfo(), 0);
            } else {
                for(AppDescriptor e : signingEntity) {
                    Log.i(TAG, "retrieved Signing Entity::" + e.getAppId());
                    if (e.getAppId().equals(CertSource.ACMS.toString())) {
                        certInfo.setCertSource(CertSource.ACMS);
                        applyStatusFlags(certInfo.getCertificateInfo(), 128);

                    } else if(e.getAppId().equals(CertSource.CCC.toString())) {
                        certInfo.setCertSource(CertSource.CCC);
                        applyStatusFlags(certInfo.getCertificateInfo(), 160);

                    } else if(e.getAppId().equals(CertSource.DEVELOPER.toString())) {
                        certInfo.setCertSource(CertSource.DEVELOPER);
                        applyStatusFlags(certInfo.getCertificateInfo(), 128);

                    } else {
                        certInfo.setCertSource(CertSource.UNKNOWN);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Check the revocation status of the given certificate chain.
     * @return The changing flag of the certificate information.
     */
    private boolean performOcspCheck(AppDevCertInfo certInfo, List<X509Certificate> certificateList) {
        // Preconditions: a non-null chain, a revoke status other than INVALID and a valid status
        // of VALID; otherwise nothing is queried and false is returned. The result code stays -1
        // when offline, so only the grace-period ageing below runs. Returns true when the app's
        // state changed enough that the callback should disconnect it.
        boolean mustReset = false;
        String packageName = certInfo.getCertificateInfo().getKey();
        Log.d(TAG, "performOcspCheck(" + packageName + ")");
        if (certificateList == null) {
            Log.d(TAG, "Application certificate cannot be null.");
        } else if (certInfo.getCertRevokeStatus() == CertValidity.INVALID) {
            Log.d(TAG, "Downloaded certificate is Revoked--quiting revocation check");
        } else if (certInfo.getCertValidStatus() != CertValidity.VALID) {
            Log.d(TAG, "Downloaded certificate has not been Validated--quiting revocation check");
        } else {
            try {
                // isSigned here means developer-signed; it decides whether the description is
                // refreshed from the chain and which retry state code 3 sets.
                boolean isSigned = certInfo.getCertSource() == CertSource.DEVELOPER;
                int ocspCheckResult = -1; 
                if (isNetworkConnected()) {
                    ocspCheckResult = ocspClient.checkRevocation(certificateList);
                    // check that the app is still not removed
                    if (certificates.containsKey(packageName) == false) {
                        Log.i(TAG, "The application is removed while performing OCSP check.");
                        return false;
                    }
                }

                Log.i(TAG, "Revocation Check Result: " + ocspCheckResult);
                // Code 0 means the check passed. Non-developer apps refresh their description from
                // the chain, statuses and flags become valid, the query date is stamped, and
                // saveQueryPeriods() stores the periods from the response and re-arms the periodic
                // alarm.
                if (ocspCheckResult == 0) {
                    Log.i(TAG, "Revocation passed");
                    if (isSigned == false) {
                        // Update the cert Urls
                        updateCertificateInfoFromChain(certificateList, certInfo.getCertificateInfo());
                    }
                    certInfo.setCertRevokeStatus(CertValidity.VALID);
                    certInfo.setCertStatus(CertValidity.VALID);
                    applyStatusFlags(certInfo.getCertificateInfo(), 160);
                    certInfo.setLastQueryDate(getTimestamp());
                    saveQueryPeriods();
                } else  {
                    // Any other code is recorded as a failure for reporting; some branches below
                    // clear errorStatus again.
                    ocspRespStatus = ocspClient.getOcspStatus();
                    ocspRespState = ocspClient.getOcspError();
                    errorStatus = AppCheckResult.OCSP_CHECK_FAILED;
                    if (ocspCheckResult == 1) {
                        // For code 1 the download status is reset, so
                        // downloadCertificateFromAcms() really downloads instead of skipping an
                        // already VALID app. doOcspCheck is false there so this method is not
                        // entered again.
                        certInfo.setCertDownloadStatus(CertValidity.UNCHECKED);

                        if (downloadCertificateFromAcms(packageName, false)) {
                            // Check the newly downloaded certificate chain.
                            List<X509Certificate> newCertChain = new ArrayList<X509Certificate>();
                            // The fresh chain is built as intermediate then root, the same order
                            // performRevocationCheck() uses, and checked once more; a pass clears
                            // the error.
                            newCertChain.add(CertUtils.parseCertificate(certInfo.getIntermediateCertificate()));
                            newCertChain.add(CertUtils.parseCertificate(certInfo.getRootCertificate()));

                            if (ocspClient.checkRevocation(newCertChain) == 0) {
                                certInfo.setCertRevokeStatus(CertValidity.VALID);
                                certInfo.setCertStatus(CertValidity.VALID);
                                applyStatusFlags(certInfo.getCertificateInfo(), 160);
                                certInfo.setLastQueryDate(getTimestamp());
                                Log.i(TAG, "The certificate is updated.");
								errorStatus = AppCheckResult.OK;
                            } else {
                                certInfo.setCertRevokeStatus(CertValidity.INVALID);
                                certInfo.setCertStatus(CertValidity.INVALID);
                                certInfo.getCertificateInfo().setUrl(null);
                                certInfo.getCertificateInfo().setData(null);
                                clearChannelFlag(certInfo.getCertificateInfo());
                                applyStatusFlags(certInfo.getCertificateInfo(), 128);
                                Log.i(TAG, "The certificate is revoked.");
                            }
                        } else if (ocspClient.getDownloadStatus() == DownloadStatus.REVOKED) {
                            // If the new download failed because the certificate is revoked, the
                            // app is invalidated; other download failures keep the statuses that
                            // downloadCertificateFromAcms() set.
                            certInfo.setCertRevokeStatus(CertValidity.INVALID);
                            certInfo.setCertValidStatus(CertValidity.INVALID);
                            clearChannelFlag(certInfo.getCertificateInfo());
                            applyStatusFlags(certInfo.getCertificateInfo(), 128);
                            Log.i(TAG, "The certificate is revoked.");
                        }
                        saveQueryPeriods();
                        mustReset = true;
                    } else if (ocspCheckResult == 8 || ocspCheckResult == 6) {
                        // Codes 8 and 6 invalidate the app outright and clear its URL and data.
                        Log.e(TAG, "Certificate retrieved in the OCSP Response is Invalid");
                        certInfo.setCertRevokeStatus(CertValidity.INVALID);
                        certInfo.setCertStatus(CertValidity.INVALID);
                        certInfo.getCertificateInfo().setUrl(null);
                        certInfo.getCertificateInfo().setData(null);
                        clearChannelFlag(certInfo.getCertificateInfo());
                        applyStatusFlags(certInfo.getCertificateInfo(), 128);
                        saveQueryPeriods();
                        mustReset = true;
                    } else if (ocspCheckResult == 2) {
                        // Code 2 leaves the revoke status unchecked for the next scheduled run.
                        // Code 3 puts non-developer apps into the drive-grace state, which
                        // checkRevocationStatus() retries after half the drive base period.
                        certInfo.setCertRevokeStatus(CertValidity.UNCHECKED);
                    } else if (ocspCheckResult == 3) {
                        if (isSigned == false) {
                            certInfo.setCertRevokeStatus(CertValidity.RETRY_DRIVE_GRACE);
                        } else {
                            certInfo.setCertRevokeStatus(CertValidity.UNCHECKED);
                        }
                    } else if (ocspCheckResult == -1) {
                        Log.e(TAG, "No internet connection.");
                    }

                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // If no query has ever succeeded, the first attempt starts the grace clock; for
            // example, an app first checked while offline begins ageing from now.
            if (certInfo.getLastQueryDate() == null) {
                certInfo.setLastQueryDate(getTimestamp());
            }

            // Grace ageing runs after every attempt and can invalidate or strip the app even after
            // a pass.
            boolean ret = checkGracePeriods(certInfo);

            if (mustReset || ret == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Medium date and time in a fixed US locale, so the text does not depend on the device
     * language. These strings, with one-second resolution, are what CertUtils' hoursBetween() and
     * secondsBetween() compare.
     */
    public static String getTimestamp() {
        String stamp = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date()); 
        return stamp;
    }

    /**
     * Returns the bytes of the first APK entry whose name contains assets/self-signed.ccc.crt, or
     * null when there is none or the APK cannot be read. The entry is read fully before the jar is
     * closed.
     */
    private byte[] readCcCertificate(ApplicationInfo info) {
        byte[] bytes = null;
        try {
            try (JarFile jarFile = new JarFile(info.sourceDir)) {
                Enumeration<JarEntry> e = jarFile.entries();

                while (e.hasMoreElements()) {
                    JarEntry entry = e.nextElement();
                    if (entry.getName().contains("assets/self-signed.ccc.crt")) {
                        bytes = CertUtils.readAllBytes(jarFile.getInputStream(
                                jarFile.getJarEntry(entry.getName())));
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Check if the CCC root certificate is selected.
     * @return true if it is selected
     */
    private boolean isCccRootCert() {
        // Reads the default shared preferences rather than this class's own file; a missing
        // setting counts as CCC.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String rootCpType = preferences.getString("ml_root_certificate", "CCC");
        return rootCpType.equals("CCC");
    }

    private boolean verifyCertChain(List<X509Certificate> appCertificateChain, AppDevCertInfo certInfo) {
        boolean ret = false;
        // An already invalid certificate is not sent to the validator again.
        if (certInfo.getCertValidStatus() == CertEnums.CertValidity.INVALID) {
            Log.d(TAG, "Do not validate an already invalid certificate.");
            return ret;
        }

        QueryResult validationStatus = QueryResult.FAILED;
        boolean isSigned = certInfo.getCertSource() == CertEnums.CertSource.DEVELOPER;

        // Developer certificates are verified with the developer ID from the certificate, the
        // server ID and the current callback status; all others go through the app certificate
        // check.
        if (isSigned == true) {
            validationStatus = ocspClient.verifyDevCertificate(appCertificateChain,
                    extractDeveloperId(certInfo), serverId, callback.getStatus());
        } else {
            validationStatus = ocspClient.verifyAppCertificate(appCertificateChain, certInfo);
        }

        // SUCCESS marks the chain valid. FAILED invalidates the app and withdraws its data and
        // URL. RETRY stamps the query date, marks download and validity for retry, and arms the
        // periodic alarm. Any other result changes nothing and returns false.
        if (validationStatus == QueryResult.SUCCESS) {
            certInfo.setCertValidStatus(CertEnums.CertValidity.VALID);
            ret = true;
        } else if (validationStatus == QueryResult.FAILED) {
            certInfo.setCertValidStatus(CertEnums.CertValidity.INVALID);
            certInfo.setCertStatus(CertEnums.CertValidity.INVALID);
            certInfo.getCertificateInfo().setData(null);
            certInfo.getCertificateInfo().setUrl(null);

            applyStatusFlags(certInfo.getCertificateInfo(), 128);
            ret = false;
        } else if (validationStatus == QueryResult.RETRY) {
            certInfo.setLastQueryDate(getTimestamp());
            certInfo.setCertValidStatus(CertEnums.CertValidity.RETRY_QUERY);
            certInfo.setCertDownloadStatus(CertEnums.CertValidity.RETRY_QUERY);
            applyStatusFlags( certInfo.getCertificateInfo(), 128);
            scheduleJob(1);
            ret = false;
        }

        return ret;
    }

    /**
     * Downloads and verifies one app's certificate and optionally checks revocation. Each early
     * exit inside the DL block breaks to the shared tail, which logs the statuses, puts the entry
     * back if it is still present, and disconnects the app when mustReset is set. A few paths
     * return directly and skip that tail. Returns true only when the path reaches the URL step;
     * any exception is logged and gives false.
     */
    private boolean downloadCertificateFromAcms(final String packageName, boolean doOcspCheck) {
        Log.d(TAG, "downloadCertificateFromAcms(" + packageName + ")");
        boolean ret = false;
        boolean mustReset = false;
        try {
            final AppDevCertInfo certInfo = certificates.get(packageName);
            // errorStatus is cleared first so that reportStatusError() does not show an earlier
            // failure.
            errorStatus = AppCheckResult.OK;

            DL: {
                // Apps whose download already succeeded or was rejected are skipped; callers that
                // want a new download reset the status to UNCHECKED first.
                if (certInfo.getCertDownloadStatus() == CertEnums.CertValidity.INVALID
                        || certInfo.getCertDownloadStatus() == CertEnums.CertValidity.VALID) {
                    Log.e(TAG, "Ignore a valid or valid app.");
                } else if (certInfo.getCertDownloadStatus() == CertEnums.CertValidity.UNCHECKED
                        && CertificateValidator.checkAppIdentifier(certInfo.getCertificateInfo(),
                        packageManager) == false) {
                    // The application identifier is not acceptable.
                    certInfo.setCertStatus(CertEnums.CertValidity.INVALID);
                    // Only a first download checks the identifier. Marking the download INVALID as
                    // well makes every later call skip this app.
                    certInfo.setCertDownloadStatus(CertEnums.CertValidity.INVALID);
                    errorStatus = AppCheckResult.INVALID_APP_ID;
                } else {
                    boolean isSigned = false;
                    String developerID = null;
                    // hourDiff is the number of hours since the last HTTP GET, or 0 if there was
                    // none. A negative value means the stamp lies in the future, so the clock is
                    // treated as wrong and nothing else is updated, not even the stamp.
                    int hourDiff = certInfo.getLastHttpGetDate() == null ? 0
                            : CertUtils.hoursBetween(certInfo.getLastHttpGetDate(), getTimestamp());
                    if (hourDiff < 0) {
                        Log.e(TAG, "Time Stamp Hour is invalid.. Check DATE Settings in Phone --Hours::" + hourDiff);
                        errorStatus = AppCheckResult.INVALID_TIME_STEMP;
                        break DL;
                    }
                    // The GET stamp is updated before the network test, so checkRevocationStatus()
                    // measures its retry intervals from this attempt even when the device is
                    // offline.
                    certInfo.setLastHttpGetDate(getTimestamp());

                    if (certInfo.getFirstCertRetrievalDate() == null) {
                        certInfo.setFirstCertRetrievalDate(getTimestamp());
                    }

                    if (isNetworkConnected() == false) {
                        // Offline: arm the network-gated retry (id 2) and stop.
                        scheduleJob(2);
                        break DL;
                    }

                    if (certInfo.getCertSource() == CertEnums.CertSource.UNKNOWN) {
                        // A self-signed certificate without a known signing entity is
                        // considered invalid.
                        Log.i(TAG, "Signing entity unknown for the self-signed certificate -- invalidating current application");
                        // A certificate with no recognised signing entity invalidates the app
                        // without any network request.
                        certInfo.setCertStatus(CertEnums.CertValidity.INVALID);
                        errorStatus = AppCheckResult.SIGNING_ENTITY_UNKNOWN;
                        break DL;
                    } 

                    if(certInfo.getCertSource() == CertEnums.CertSource.DEVELOPER) {
                        Log.i(TAG, "Developer application detected--handling seperately");

                        // Check whether development mode is enabled or not
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Development mode defaults to on. When it is off, developer apps that
                        // have never been checked are left untouched and reported as success.
                        boolean developer = preferences.getBoolean("ml_develop_mode", true);
                        if (developer == false && certInfo.getCertStatus() == CertEnums.CertValidity.UNCHECKED) {
                            Log.w(TAG, "Development mode is not enabled.");
                            return true;
                        }

                        // Without a server ID, developer apps are also left untouched, again
                        // returning true without running the tail.
                        if (serverId == null) {
                            Log.w(TAG, "The Server ID doesn't exist.");
                            return true;
                        }

                        developerID = extractDeveloperId(certInfo);
                        if (developerID == null) {
                            Log.e(TAG, "No developerID found in certificate--Invalidating certificate");
                            certInfo.setCertStatus(CertEnums.CertValidity.INVALID);
                            errorStatus = AppCheckResult.SIGNING_ENTITY_NO_DEVELOPER_ID;
                            break DL;
                        }

                        // The signature array, which holds the developer certificate from the APK,
                        // must pass its own validity check before anything is downloaded.
                        if (CertificateValidator.isDevCertificateValid(
                                CertUtils.parseCertificate(certInfo.getSignatureArray())) == false) {
                            certInfo.setCertDownloadStatus(CertEnums.CertValidity.INVALID);
                            certInfo.setCertStatus(CertEnums.CertValidity.INVALID);
                            errorStatus = AppCheckResult.SELF_SIGNED_DEV_CERT_INVALID;
                            break DL;
                        }

                        isSigned = true;
                    } else if (certInfo.getCertSource() == CertEnums.CertSource.CCC) {
                        // A CCC-certified app needs no download. It is only marked VALID for
                        // download, and the method still returns false.
                        Log.i(TAG, "A CCC-certified app");
                        certInfo.setCertDownloadStatus(CertValidity.VALID);

                        break DL;
                    }


                    List<X509Certificate> certList = null;
                    // Only a first download or a retry downloads anything. With any other status
                    // certList stays null, and the chain check below runs on that null list.
                    if ((certInfo.getCertDownloadStatus() == CertValidity.UNCHECKED)			
                            || (certInfo.getCertDownloadStatus() == CertValidity.RETRY_QUERY) 
                            || (certInfo.getCertDownloadStatus() == CertValidity.RETRY_ACMS_OFFLINE) ) {
                        // This app hasn't downloaded the certificate yet, or the last
                        // download failed and it needs to be downloaded again.

                        String appId = certInfo.getPackageName();

                        certList = new ArrayList<>();

                        boolean ok = false;
                        if (isSigned != false) {
                            // A failed developer download invalidates the app here, before the
                            // status switch below decides whether to retry.
                            ok = ocspClient.downloadDevCertificate(developerID, certList, serverId, certInfo);
                            if (ok == false) {
                                certInfo.setCertStatus(CertEnums.CertValidity.INVALID);
                            }
                        } else {
                            ok = ocspClient.downloadAppCertificate(appId, certList, certInfo);
                        }

                        // Failure handling by download status: RESERVED_RETRY and NOT_AVAILABLE
                        // retry at the periodic alarm, and ACMS_OFFLINE retries after 75 minutes.
                        // BAD_REQUEST, RESERVED_NO_RETRY and REVOKED invalidate the app for good.
                        // Other values leave the status as it was.
                        if (ok == false) {
                            downloadError = ocspClient.getDownloadStatus();
                            errorStatus = AppCheckResult.DOWNLOAD_FAILED;
                            switch (downloadError) {
                                case RESERVED_RETRY:
                                case NOT_AVAILABLE:
                                    certInfo.setCertDownloadStatus(CertValidity.RETRY_QUERY);
                                    scheduleJob(1);
                                    break;
                                case ACMS_OFFLINE:
                                    certInfo.setCertDownloadStatus(CertValidity.RETRY_ACMS_OFFLINE);
                                    scheduleJob(3);
                                    break;
                                case BAD_REQUEST:
                                case RESERVED_NO_RETRY:
                                case REVOKED:
                                    certInfo.setCertDownloadStatus(CertValidity.INVALID);
                                    certInfo.setCertStatus(CertValidity.INVALID);
                                    break;
                                default:
                                    break;
                            }

                            Log.e(TAG, "Error in downloading certificate-- Skipping application");
                            break DL;
                        }

                        // On success the first retrieval date is stamped again, replacing the
                        // stamp set at the first attempt; checkRevocationStatus() measures its
                        // 4320-hour retry limit from it.
                        certInfo.setCertDownloadStatus(CertValidity.VALID);
                        certInfo.setFirstCertRetrievalDate(getTimestamp());

                        if (isSigned == false) {
                            updateCertificateInfoFromChain(certList, certInfo.getCertificateInfo());
                        }

                        Log.i(TAG,"Application Certificate is downloaded");
                        mustReset = true;
                    }

                    // A failed chain check records the validator's error; verifyCertChain() has
                    // already set the statuses.
                    if (verifyCertChain(certList, certInfo) == false) {
                        validationResult = ocspClient.getLastValidationError();
                        errorStatus = AppCheckResult.VALIDATION_FAILED;
                        break DL;
                    }

                    if (isSigned != false) {
                        // After verification, a developer app's DEVELOPER entities are relabelled
                        // CCC, matched without regard to case.
                        List<AppDescriptor> descriptors = certInfo.getCertificateInfo().getCallback().getItems();
                        // Change Developer to CCC
                        if (descriptors != null) {
                            for (AppDescriptor entry : descriptors) {
                                if (entry.getAppId().equalsIgnoreCase(CertEnums.CertSource.DEVELOPER.toString())) {
                                    entry.setAppId(CertEnums.CertSource.CCC.toString());
                                    Log.d(TAG, "Changing Entity Developer to CCC");
                                }
                            }
                        }
                    } else {
                        // Non-developer apps need at least one downloaded certificate, and the
                        // first one's encoding becomes the served data. These failures return
                        // false directly, skipping the tail.
                        if (certList == null || certList.size() == 0) {
                            Log.e(TAG, "Malformed certificates.");
                            return false;
                        }
                        try {
                            byte[] tmpBytes = certList.get(0).getEncoded();
                            certInfo.getCertificateInfo().setData(tmpBytes);
                        } catch (CertificateEncodingException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }

                    // Same hash scheme as the icon path: a package whose hash code is 0x1A2B is
                    // served at /upnp/cert/00001A2B.cert, and a negative hash gives the eight hex
                    // digits of its two's complement.
                    String url = "/upnp/cert/" + String.format("%08X", packageName.hashCode())+".cert";
                    Log.d(TAG, "CertificateUrl--Package::" + packageName + "--URL::" + url);
                    certInfo.getCertificateInfo().setUrl(url);
                    if (doOcspCheck == true) {
                        // check revocation and update Revocation Status of the requested package
                        performOcspCheck(certInfo, certList);
                    }

                    // The OCSP outcome does not change the return value; reaching this point
                    // counts as success and requests a disconnect.
                    mustReset = true;
                    ret = true;
                } // end of else
            } // end of DL

            Log.d(TAG, "Download Status: " + certInfo.getCertDownloadStatus());
            Log.d(TAG, "CertValidity Status: " + certInfo.getCertValidStatus());
            Log.d(TAG, "CertRevoke Status: " + certInfo.getCertRevokeStatus());
            Log.d(TAG, "AppCertified Status: " + certInfo.getCertStatus());

            // The entry is put back only if it is still tracked, so an app removed during the
            // download does not reappear.
            if (certificates.containsKey(packageName)) {
                putCertificate(packageName, certInfo);
            }

            if(mustReset) {
                // The callback is handed the updated description whenever mustReset was set along
                // the way.
                callback.disconnectFrom(certInfo.getCertificateInfo());
                Log.i(TAG,"App Updated in Cert Download--Call TM---Time:" + getTimestamp() );
            }

        } catch(Exception e) {
            e.printStackTrace();
            Log.d(TAG,"main Exception caught::"+e.toString());
        }

        return ret;
    }

    /**
     * Parses the signature array as X.509 and returns the text of extension 1.3.6.1.4.1.41577.3.1,
     * decoded with the default charset. Returns null when the extension is absent or the bytes do
     * not form a certificate.
     */
    private String extractDeveloperId(AppDevCertInfo certInfo) {
        String developerId = null;

        X509Certificate developerCert = null;
        ByteArrayInputStream bs = new ByteArrayInputStream(certInfo.getSignatureArray());
        try {
            developerCert = (X509Certificate) certificateFactory
                    .generateCertificate(bs);

            ASN1OctetString domainID = ASN1OctetString.getInstance(developerCert.getExtensionValue("1.3.6.1.4.1.41577.3.1"));
            if (domainID == null) {
                return developerId;
            } else {
                byte[] domainIDBytes = domainID.getOctets();
                if (domainIDBytes != null) {
                    developerId = new String(domainIDBytes);
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return developerId;
    }

    /**
     * Stores the periods received from the OCSP client and reschedules the
     * revocation check.
     */
    private void saveQueryPeriods() {
        // Copies the three periods, in hours, from the last OCSP response into preferences. A
        // changed query period cancels the current periodic alarm, so scheduleJob(1) arms it with
        // the new value. An unchanged one keeps a pending future alarm, because scheduleJob(1)
        // returns early for it.
        boolean modified = false;
        SharedPreferences.Editor editor = preferences.edit();
        int period = preferences.getInt("Query_Period", 168);
        if (period != ocspClient.shortPeriod) {
            modified = true;
        }

        editor.putInt("Query_Period", ocspClient.shortPeriod);
        editor.putInt("Drive_Base_Period", ocspClient.mediumPeriod);
        editor.putInt("Base_Grace_Period", ocspClient.longPeriod);
        editor.apply();

        if (modified == true) {
            Log.d(TAG, "Updating Query period as : " + ocspClient.shortPeriod);
            Log.d(TAG, "Updating Drive Grace period as : " + ocspClient.mediumPeriod);
            Log.d(TAG, "Updating Base Grace period as : " + ocspClient.longPeriod);
            cancelJob(1);
        }

        scheduleJob(1);
    }

    /**
     * Clears bit 0x10000 of the channel timeout and keeps the other bits, so 0x10005 becomes 0x5;
     * the cast to int keeps only the low 32 bits.
     */
    private void clearChannelFlag(Application appDesc){
        ChannelConfig channelConfig = appDesc.getInfo();
        if (null != channelConfig) {
            channelConfig.setTimeout((long) ((int) channelConfig.getTimeout() & ~0x10000));
        }
    }

    /**
     * Ages an entry by the seconds since its last OCSP query. Periods are stored in hours and
     * converted; the defaults give 604,800 s, 2,592,000 s and 7,776,000 s. Developer apps past the
     * query period are invalidated. For other apps the steps add up: past the drive period, entity
     * names (RESTRICTED) are blanked and the channel bit cleared; past the base period, the app is
     * invalidated and entity URLs (NONRESTRICTED) are blanked. Returns true when a disconnect is
     * due.
     */
    private boolean checkGracePeriods(AppDevCertInfo certInfo) {
        boolean mustReset = false;
        // Without a query date, ageing has not started.
        if (certInfo.getLastQueryDate() == null) {
            return mustReset;
        }

        int query_period = preferences.getInt("Query_Period", 168) * 60 * 60;
        int mediumGracePeriod = preferences.getInt("Drive_Base_Period", 720) * 60 * 60;
        int base_gracePeriod = preferences.getInt("Base_Grace_Period", 2160) * 60 * 60;

        long secondsDiff = 0;
        boolean isSigned = certInfo.getCertSource() == CertSource.DEVELOPER;
        try {
            secondsDiff = CertUtils.secondsBetween(certInfo.getLastQueryDate(), getTimestamp());
        } catch (ParseException e) {
            // An unparseable stamp is replaced with now, and the age is treated as 0.
            certInfo.setLastQueryDate(getTimestamp());
            e.printStackTrace();
        }

        Log.d(TAG,"Query Period is : " + query_period);
        Log.d(TAG,"Drive Grace Period is : " + mediumGracePeriod);
        Log.d(TAG,"Base Grace Period is : " + base_gracePeriod);
        Log.d(TAG,"Since last OCSP Request: " + secondsDiff);

        if (isSigned && secondsDiff > query_period) {
            Log.e(TAG,"Developer Application is revoked as time exceeded the Query period.");
            certInfo.setCertStatus(CertValidity.INVALID);
            certInfo.setCertRevokeStatus(CertValidity.UNCHECKED);
            applyStatusFlags(certInfo.getCertificateInfo(), 128);
            mustReset = true;
        } else {

            if (secondsDiff > mediumGracePeriod) {
                Log.i(TAG, "DRIVE Grace Period is OVER");
                List<AppDescriptor> descriptors = certInfo.getCertificateInfo().getCallback().getItems();
                for (AppDescriptor entry : descriptors) {
                    entry.setAppName("");
                }
                clearChannelFlag(certInfo.getCertificateInfo());

                mustReset = true;
            }

            if (secondsDiff > base_gracePeriod) {
                Log.i(TAG, "BASE Grace Period is OVER");
                certInfo.setCertStatus(CertValidity.INVALID);
                certInfo.setCertRevokeStatus(CertValidity.UNCHECKED);
                List<AppDescriptor> descriptors = certInfo.getCertificateInfo().getCallback().getItems();
                for (AppDescriptor entry : descriptors) {
                    entry.setAppUrl("");
                }

                applyStatusFlags(certInfo.getCertificateInfo(), 128);

                mustReset = true;
            }

            // CCC requires the revocation check result not to be older than
            // 6 months (4320 hours).
            if (secondsDiff > 15552000L) {
                // 15,552,000 s equals 4320 hours. This step changes only the revoke status and
                // does not request a disconnect.
                Log.e(TAG, "making certificate invalid as time has exceeded the MAX_CHECK_TIME (i.e. 6 months) set by CCC");
                certInfo.setCertRevokeStatus(CertValidity.INVALID);
            }
        }
        return mustReset;
    }

    /**
     * Clears the error fields before a user-triggered operation so the final toast describes only
     * that operation.
     */
    private void resetStatuses() {
        errorStatus = AppCheckResult.OK;
        validationResult = ValidationError.None;
        downloadError = DownloadStatus.OK;
        ocspRespStatus = OcspResponseStatus.OCSP_RESP_STATUS_SUCCESSFUL;
        ocspRespState = OcspResponseCode.OCSP_RESPONSE_GOOD;
    }

    /**
     * Walks every tracked app and picks at most one action for each: a download or a revocation
     * check. With flag true each app's statuses and elapsed times decide; with flag false every
     * app gets a revocation check. Apps matching the package prefix tested below are skipped when
     * the CCC root is not selected. Afterwards the alarm is re-armed if none is recorded, and the
     * table is rewritten. Returns true when the network is down at the end.
     */
    private synchronized boolean checkRevocationStatus(boolean flag) {
        boolean ret = true;
        Enumeration<String> packageNames = certificates.keys();
        final boolean cccRootCert = isCccRootCert();
        while (packageNames.hasMoreElements()) {
            String packageName = packageNames.nextElement();
			// Skip the OEM apps when the CCC root certificate is not used.
            if (cccRootCert == false && packageName.startsWith("com.htc")) {
                Log.d(TAG, "Skip checking the revocation status of " + packageName + " due to CTS root cert is used.");
                continue;
            }
            AppDevCertInfo certInfo = certificates.get(packageName);
            Log.d(TAG,"Check revocation status of " + packageName);

            boolean needDownCert = false;
            boolean needRevokeCheck = false;

            if (flag == true) {
                // No recorded HTTP GET means the certificate was never fetched, so a download is
                // forced.
                if (certInfo.getLastHttpGetDate() == null) {
                    certInfo.setCertDownloadStatus(CertValidity.UNCHECKED);
                }

                int queryPeriod = preferences.getInt("Query_Period", 168) * 60 * 60;

                long sinceHttpGet  = 0;
				
                if (certInfo.getLastHttpGetDate() != null) {
                    try {
                        sinceHttpGet = CertUtils.secondsBetween(certInfo.getLastHttpGetDate(), getTimestamp());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        certInfo.setLastHttpGetDate(getTimestamp());
                    }
                }

                long sinceOcsp = 0;
                if (certInfo.getLastQueryDate() != null) {
                    try {
                        sinceOcsp = CertUtils.secondsBetween(certInfo.getLastQueryDate(), getTimestamp());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        certInfo.setLastQueryDate(getTimestamp());
                    }
                }

                Log.d(TAG, "Query Period is " + queryPeriod + "s, Since last HTTP Get: " + sinceHttpGet + "s,"
                        + "Since last OCSP Request: " + sinceOcsp + "s.");

                // Decision by status, using the default 168-hour period of 604,800 s. UNCHECKED
                // downloads at once. RETRY_QUERY retries 302,400 s after the last GET while the
                // first retrieval is under 15,552,000 s old; otherwise the app is invalidated.
                // RETRY_ACMS_OFFLINE retries after 3,600 s. A drive-grace revoke status rechecks
                // after half the drive base period. Anything else rechecks after half the query
                // period.
                if (certInfo.getCertDownloadStatus() == CertValidity.UNCHECKED) {
                    needDownCert = true;
                } else if (certInfo.getCertDownloadStatus() == CertValidity.RETRY_QUERY) {
                    if (sinceHttpGet >= (queryPeriod / 2)) {
                        long days = 0;
                        try {
                            // days actually holds the seconds since the first retrieval and is
                            // compared with 4320 hours expressed in seconds.
                            days = CertUtils.secondsBetween(certInfo.getFirstCertRetrievalDate(), getTimestamp());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            certInfo.setFirstCertRetrievalDate(getTimestamp());
                        }

                        if (days <= 15552000L) {
                            needDownCert = true;
                        } else {
                            Log.e(TAG, "making certificate invalid as time has exceeded the 4320 hours set by CCC");
                            certInfo.setCertStatus(CertValidity.INVALID);
                        }
                    }
                } else if (certInfo.getCertDownloadStatus() == CertValidity.RETRY_ACMS_OFFLINE
                        && sinceHttpGet >= 3600) {
                    needDownCert = true;
                } else if (certInfo.getCertRevokeStatus() == CertValidity.RETRY_DRIVE_GRACE) {
                    int milliBase = preferences.getInt("Drive_Base_Period", 720) * 60 * 60;

                    Log.d(TAG, "Drive Grace Period is :  " + milliBase + " seconds.");

                    // With the default 720 hours this is 1,296,000 s, i.e. 15 days since the last
                    // query.
                    if (sinceOcsp >= (milliBase / 2)) {
                        needRevokeCheck = true;
                    }
                } else {
                    if (sinceOcsp >= (queryPeriod / 2)) {
                        needRevokeCheck = true;
                    }
                }
            } else {
                needRevokeCheck = true;
            }

            if (needDownCert) {
                // If the download path returns false, for example when offline or skipped, the
                // entry is at least aged by its grace periods.
                if (downloadCertificateFromAcms(packageName, true) == false) {
                    checkGracePeriods(certInfo);
                }
            } else if (needRevokeCheck) {
                performRevocationCheck(packageName, certInfo);
            }
        }

        // Ensures an alarm is pending after every run; scheduleJob(1) still declines while no
        // client has ever connected.
        if (preferences.getInt("alarm_job_id", -1) == -1) {
            Log.d(TAG, "No revocation check job is scheduled. So schedule one.");
            scheduleJob(1);
        }

        // The rewrite persists every change made during the walk.
        refreshDatabase();

        // Report whether the network connection has become unavailable.
        ret = isNetworkConnected() == false;

        return ret;
    }

    /**
     * Rechecks an app from its stored chain, intermediate then root. A null intermediate means
     * nothing was downloaded, so the entry is only put back. Chain verification runs first. OCSP
     * runs only for a valid chain. If verification changes the certificate status, or OCSP reports
     * a change, the callback disconnects the app.
     */
    private void performRevocationCheck(String packageName, AppDevCertInfo certInfo) {
        List<X509Certificate> appCertificates = null;
        boolean mustReset = false;

        boolean valid = false;
        if (certInfo.getIntermediateCertificate() != null) {
            appCertificates = new ArrayList<X509Certificate>();

            appCertificates.add(CertUtils.parseCertificate(certInfo.getIntermediateCertificate()));
            appCertificates.add(CertUtils.parseCertificate(certInfo.getRootCertificate()));

            CertValidity certStatus = certInfo.getCertStatus();
            valid = verifyCertChain(appCertificates, certInfo);
            if (certStatus != certInfo.getCertStatus()) {
                mustReset = true;
            }
        } else {
            Log.i(TAG, "The certificate has not been downloaded.");
        }


        if (valid == true) {
            if (performOcspCheck(certInfo, appCertificates) || mustReset) {
                mustReset = true;
            }
        }

        putCertificate(packageName, certInfo);

        if(mustReset) {
            callback.disconnectFrom(certInfo.getCertificateInfo());
        }
    }

    /**
     * Tells whether the tracked package lists the entity among its signing entities, ignoring
     * case. The package must be in the table; a missing description, group or list gives false.
     */
    private boolean hasSigningEntity(String packageName, String entity) {
        boolean ret = false;
        AppDevCertInfo certInfo = certificates.get(packageName);
        Application app = certInfo.getCertificateInfo();
        if (app != null) {
            ContentGroup group = app.getCallback();
            if (group != null) {
                List<AppDescriptor> descriptors = group.getItems();
                if (descriptors != null && descriptors.isEmpty() == false) {
                    for(AppDescriptor e : descriptors) {
                        if (e != null) {
                            if (entity.equalsIgnoreCase(e.getAppId())) {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * The single place where entries are stored or replaced, with a log line for each update.
     */
    private void putCertificate(String packageName, AppDevCertInfo certInfo) {
        Log.d(TAG, "Updating HashTable with entry: " + packageName);
        certificates.put(packageName, certInfo);
    }

    /**
     * Blocks the caller once while the initial load in run() is in progress. updating is read
     * under the lock that run() notifies on, so a caller either sees false or is already waiting
     * before notifyAll(). An interrupt ends the wait early.
     */
    private void waitForLock() {
        synchronized (lock) {
            // Block until the state has been changed.
            if (updating == true) {
                try {
                    Log.i(TAG, "Waiting on lock");
                    lock.wait();
                    Log.i(TAG, "Lock notified");
                } catch (InterruptedException e) {
                    Log.i(TAG, "Lock interrupted");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears validity, revoke and overall status but keeps the download status and the stored
     * chain, so verification and OCSP are redone without a download. The package must be in the
     * table.
     */
    private void recheckApp(String packageName) {
        resetStatuses();
        AppDevCertInfo certInfo = certificates.get(packageName);
        certInfo.setCertValidStatus(CertValidity.UNCHECKED);
        certInfo.setCertRevokeStatus(CertValidity.UNCHECKED);
        certInfo.setCertStatus(CertValidity.UNCHECKED);

        // Drop the downloading step and re-check the revocation status directly.
        performRevocationCheck(packageName, certInfo);
    }

    /**
     * Clears all four statuses, including the download status that downloadCertificateFromAcms()
     * tests to skip finished apps, then downloads and checks revocation.
     */
    private void downloadCertificate(String packageName) {
        resetStatuses();

        // Only scan the target application
        AppDevCertInfo certInfo = certificates.get(packageName);
        certInfo.setCertDownloadStatus(CertValidity.UNCHECKED);
        certInfo.setCertValidStatus(CertValidity.UNCHECKED);
        certInfo.setCertRevokeStatus(CertValidity.UNCHECKED);
        certInfo.setCertStatus(CertValidity.UNCHECKED);

        downloadCertificateFromAcms(packageName, true);
    }

    /**
     * Persists the whole table: dbHelper drops and recreates it, the database handle is
     * reacquired, and one row is inserted per entry. It is synchronized like addApp() and
     * checkRevocationStatus(). An IllegalStateException stops the remaining inserts.
     */
    private synchronized void refreshDatabase() {
        Log.d(TAG, "Refresh Database");
        dbHelper.dropTable();
        dbHelper.createTable();
        database = dbHelper.acquireDatabase();

        if (database == null || database.isOpen() == false) {
            Log.d(TAG, "The database doesn't exist anymore or has been closed.");
            return;
        }

        Enumeration<String> packageNames = certificates.keys();
        while (packageNames.hasMoreElements()) {
            String name = packageNames.nextElement();
            AppDevCertInfo entry = certificates.get(name);
            ContentValues contentValues = buildContentValues(name, entry);
            try {
                database.insert("appdevcertinfo", null, contentValues);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to insert the data");
                break;
            }
        }
    }

    /**
     * Removes the entry from memory only; callers follow with updateDatabase(2, packageName) to
     * delete its row.
     */
    private void removeApp(String packageName) {
        Log.d(TAG, "Removing Packagefrom Bundle entry:" + packageName);
        if(certificates.containsKey(packageName)) {
            certificates.remove(packageName);
            Log.d(TAG, "Remove Successful");
        }
    }

    /**
     * Loads stored rows ordered by packagename. Returns true only when at least one row was read.
     * An empty table or any exception returns false, which run() treats as a first boot, and an
     * exception also empties the table.
     */
    private boolean loadDatabase() {
        boolean ret = false;
        Log.d(TAG,"Setting Up database");

        String selectQuery = StoredField.packagename.toString();

        Cursor cursor = null;
        try {
            cursor = database.query("appdevcertinfo", null /* columns */, null /* selections */, null /* selectionArgs*/,
                    null /* groupBy */, null /* having*/, selectQuery);
            Log.d(TAG,"Sqlite DB Size: " +  cursor.getCount());
            if (cursor != null && cursor.getCount() > 0) {
                loadCertificatesFromCursor(cursor);
                ret = true;
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "Illegal state while querying SQLiteDatabase.");
            certificates.clear();
        } catch (Exception e2) {
            Log.d(TAG, e2.getMessage());
            certificates.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Reconciles the stored table with the apps installed now. Tracked apps that are no longer
     * MirrorLink-aware are removed from memory and from the database, and newly found ones are
     * added with a download. Removing during the enumeration is allowed because Hashtable's key
     * Enumeration is not fail-fast.
     */
    private void checkModifiedApps() {
        Log.d(TAG,"Checking for modified applications");

        List<String> mlApplications = filterMirrorlinkApps(true);

        Enumeration<String> packageNames = certificates.keys();
        while (packageNames.hasMoreElements()) {
            String tempKey = packageNames.nextElement();

            if (mlApplications.contains(tempKey) == false) {
                Log.d( TAG, "checkForModifiedApps:in remove:" + tempKey);
                removeApp(tempKey);

                // Update the Database
                updateDatabase( 2, tempKey );
            }
        }

        for (String key : mlApplications) {
            // An application not in the certificate list has been newly installed.
            if (certificates.containsKey(key) == false) {
                Log.d(TAG, "checkForModifiedApps:in add:" + key);
                addApp(key);
            }
        }
    }

    /**
     * First-boot pass: downloads and OCSP-checks every registered app, then writes the whole table
     * once.
     */
    private void checkAcmsStatus() {
        // run this only at first time sync
        Log.d(TAG,"Check ACMS Certification status");

        Enumeration<String> packageNames = certificates.keys();
        while (packageNames.hasMoreElements()) {
            String name = packageNames.nextElement();
            downloadCertificateFromAcms(name, true);
        }

        refreshDatabase();
    }

    /** 
     * Initialization
     * @return false if the certificate factory could not be created
     */
    public boolean initialize() {
        // Order matters here. updating is raised first so early callers wait; then the receiver is
        // registered, the database and table are prepared, and every field run() reads is set
        // before start(). Returns false, without starting the thread, if no X.509 factory is
        // available.
        boolean ret = true; 
        updating = true;

        IntentFilter intentFilter = new IntentFilter("com.htc_mirrorlinkserver.intent.INVALIDATE_DEV_ID_CERT");
        intentFilter.addAction("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK_ALL");
        intentFilter.addAction("com.htc_mirrorlinkserver.intent.REVOCATION_CHECK");
        intentFilter.addAction("com.htc_mirrorlinkserver.intent.DOWNLOAD_ALL_CERTIFICATION");
        intentFilter.addAction("com.htc_mirrorlinkserver.intent.DOWNLOAD_CERTIFICATION");
        intentFilter.addAction("com.htc.mirrorlinkserver.intent.REQUEST_APP_LIST");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

        dbHelper = CertDatabaseHandler.getInstance(context);
        database = dbHelper.acquireDatabase();
        dbHelper.createTable();

        this.certificates = new Hashtable<String, AppDevCertInfo>();

        this.preferences = context.getSharedPreferences(CertHandler.class.getName(), Context.MODE_PRIVATE);

        this.serverId = CertUtils.deriveDeviceUuid(context);

        this.ocspClient = new OcspCertificateValidator(context);

        try {
            this.certificateFactory = CertificateFactory.getInstance("X.509");
            Log.i(TAG, "CertHandler::Start Thread..");
            start();
        } catch (CertificateException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * The callback's status string names the entity currently in force, and an app is certified
     * when it lists that entity. A null callback or a null or empty status gives false.
     */
    public boolean isCertified(String key) {
        boolean ret = false;

        if (callback != null) {
            String status = callback.getStatus();
            if (status != null && !status.equals("")) {
                ret = hasSigningEntity(key, status);
            }
        }
        
        return ret;
    } 

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public boolean isCccApp(String key) {
        return hasSigningEntity(key, "CCC"); 
    }

    /**
     * Joins the signing-entity ids with commas, so CCC and ACMS give CCC,ACMS. Returns null when
     * the package is unknown or has no entities.
     */
    public String getCertifyingEntities(String key) {
        String ret = null;
        
        Log.d(TAG, "getApplicationCertifyingEntities");
        if (certificates != null) {
            if (certificates.containsKey(key)) {
                AppDevCertInfo certInfo = certificates.get(key);
                Application appDesc = certInfo.getCertificateInfo();
                if (appDesc != null) {
                    ContentGroup descGroup = appDesc.getCallback();
                    if (descGroup != null) {
                        List<AppDescriptor> signingEntity = descGroup.getItems();
                        if (signingEntity != null) {
                            if (signingEntity.isEmpty() == false) {
                                ret = "";

                                Iterator<AppDescriptor> entries = signingEntity.iterator();

                                while (entries.hasNext()) {
                                    AppDescriptor entry = entries.next();
                                    ret += entry.getAppId();

                                    if (entries.hasNext()) {
                                        ret += ","; 
                                    }
                                }

                                Log.d(TAG, "Singing Entity is  " + ret);
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Entry point for the scheduled check. It waits for the initial load, checks every app with
     * flag true, arms the network retry when offline, announces readiness, and tells a running
     * CertJobService that the job is done. With an empty or missing table nothing is checked or
     * announced.
     */
    public void runRevocationCheck() {
        waitForLock();
        if (certificates == null || certificates.isEmpty() == true) {
            Log.e(TAG, "No Application to process in timestamp tracker");
        } else {
            boolean flush = checkRevocationStatus(true);
            if (flush == true) {
                scheduleJob(2);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE"));

                if (CertJobService.instance != null) {
                    CertJobService.instance.jobDone2();
                }
        }
    }

    /**
     * Returns the description of every tracked app. For a valid developer app, the first DEVELOPER
     * entity is relabelled CCC in the stored description itself, so the change persists.
     */
    public List<Application> getApplicationList() {
        Log.d(TAG, "GetApplicationList::CertHandler ++");
        List<Application> appList = new ArrayList<Application>();
        if (certificates.isEmpty() == false) {
            Enumeration<String> packageNames = certificates.keys();
            while (packageNames.hasMoreElements()) {
                String packageName = packageNames.nextElement();
                Log.d(TAG, "Package Name: " + certificates.get(packageName).getCertificateInfo().getKey());			  
                Application ed = certificates.get(packageName).getCertificateInfo();
                // A certified developer app is reported with the CCC entity.
                if (certificates.get(packageName).getCertStatus() == CertValidity.VALID &&
                        certificates.get(packageName).getCertSource() == CertSource.DEVELOPER) {
                    List<AppDescriptor> descArray = ed.getCallback().getItems();
                    for (AppDescriptor entry : descArray) {
                        if (entry.getAppId().equalsIgnoreCase(CertSource.DEVELOPER.toString())) {
                            entry.setAppId(CertSource.CCC.toString());
                            break;
                        }
                    }
                }
                if (ed != null) {
                    appList.add(ed);
                }
            }
        }
        Log.d(TAG, "GetApplicationList::CertHandler --" + appList.size());

        return appList;
    }

	/**
	 * Returns null when the package is not tracked. Certification by the current entity sets both
	 * flags. Otherwise HAS_VALID_CERTIFICATE follows the validity status, and
	 * ADVERTISED_AS_CERTIFIEDAPP also needs the overall status to be valid.
	 */
	public Bundle getApplicationCertificationStatus(String packageName) {
        Log.d(TAG, "getApplicationCertificationStatus");
		Bundle ret = null;

        if (certificates != null && certificates.containsKey(packageName)) {
            AppDevCertInfo certInfo = certificates.get(packageName);
			
			ret = new Bundle();
			
            if (isCertified(packageName)) {
                ret.putBoolean("HAS_VALID_CERTIFICATE", true);
                ret.putBoolean("ADVERTISED_AS_CERTIFIEDAPP", true);
            } else {
                if (certInfo.getCertValidStatus() == CertValidity.VALID) {
                    Log.i(TAG, "Certificate Validity status valid");
                    ret.putBoolean("HAS_VALID_CERTIFICATE", true);

                    if (certInfo.getCertStatus() == CertValidity.VALID){
                        Log.i(TAG, "App Certificate status valid");
                        ret.putBoolean("ADVERTISED_AS_CERTIFIEDAPP", true);
                    } else {
                        Log.i(TAG, "App Certificate status not valid");
                        ret.putBoolean("ADVERTISED_AS_CERTIFIEDAPP", false);
                    }
                } else {
                    Log.i(TAG, "Certificate Validity status not valid");
                    ret.putBoolean("HAS_VALID_CERTIFICATE", false);
                    ret.putBoolean("ADVERTISED_AS_CERTIFIEDAPP", false);
                }
            }
        }
        return ret;
    }

    /**
     * Describes one signing entity of an app, matched by exact, case-sensitive id; returns null
     * when the package or the entity is missing. ENTITY holds the app's source rather than the
     * matched id, and CERTIFIED is true for the current entity or a valid app. RESTRICTED and
     * NONRESTRICTED come from the entity's name and URL, which grace ageing may have blanked. With
     * several matches, the last one wins.
     */
    public Bundle getEntityCertInfo(String packageName, String entity) {
        Bundle bundle = null;
		Boolean found = false;
        if (certificates != null && certificates.containsKey(packageName)) {
            bundle = new Bundle();
            AppDevCertInfo certInfo = certificates.get(packageName);
            if (certInfo != null) {
                Application appDesc = certInfo.getCertificateInfo();
                if (appDesc != null) {
                    ContentGroup descGroup = appDesc.getCallback();
                    if (descGroup != null) {
                        List<AppDescriptor> signingEntity = descGroup.getItems();
                        if (signingEntity != null) {
                            if (signingEntity.isEmpty() == false) {
                                String foregroundEntity = null;
                                if (callback != null) {
                                    foregroundEntity = callback.getStatus();
                                }
                                for (AppDescriptor entry : signingEntity) {
                                    if (entry.getAppId().equals(entity)) {
                                        found = true;
                                        bundle.putString("ENTITY", certInfo.getCertSource().toString());
										
                                        if ((foregroundEntity != null) && (foregroundEntity.equals(entity))) {
                                            bundle.putBoolean("CERTIFIED", true);
                                        } else {
                                            if (certInfo.getCertStatus() == CertValidity.VALID) {
                                                bundle.putBoolean("CERTIFIED", true);
                                            } else {
                                                bundle.putBoolean("CERTIFIED", false);
                                            }
                                        }
                                        bundle.putString("RESTRICTED", entry.getAppName());
                                        bundle.putString("NONRESTRICTED", entry.getAppUrl());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

		if (found == false) {
			bundle = null;
		}

        return bundle;
    }

    /**
     * Lists apps whose overall status is VALID; with certifiedOnly they must also be certified by
     * the current entity or list CCC.
     */
    public List<Application> getCertifiedApps(boolean certifiedOnly) {
        Log.d(TAG, "getCertifiedAppList++");

        List<Application> appList = new ArrayList<Application>();
        if (certificates.isEmpty() == false) {
            Enumeration<String> packageNames = certificates.keys();
            while (packageNames.hasMoreElements()) {
                String packageName = packageNames.nextElement();
                Application ed = certificates.get(packageName).getCertificateInfo();
                if (ed != null) {
                    if (certificates.get(packageName).getCertStatus() == CertValidity.VALID) {
                        if (certifiedOnly == false) {
                            appList.add(ed);
                        } else {
                            if (isCertified(packageName)
                                    || isCccApp(packageName)) {
                                appList.add(ed);
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getCertifiedAppList::Size::" + appList.size());
        return appList;
    }

    /**
     * The MirrorLink test runs on the caller's thread, and the rest runs on a new thread after
     * waitForLock(). A reinstalled app first loses its entry and row, then is added afresh.
     * connectWith() runs only if that succeeded, and reset() follows in both branches.
     */
    public void onApplicationInstalled(final String packageName) {
        Log.d(TAG, "onApplicationInstalled");
        if (isMirrorLinkApp(packageName) != true) {
            Log.i(TAG, packageName + " is not a MirrorLink-aware app.");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Database Update Progress State : " + updating);
                    waitForLock();
                    callback.reset();
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Database Update Progress State : " + updating);
                    waitForLock();
                    // Remove any previous entry of the app before adding it again.
                    removeApp(packageName);
                    updateDatabase(2, packageName);
                    boolean ret = addApp(packageName);

                    if (ret == true) {
                        Log.d(TAG,"app installed successfully");
                        // addApp() returning true means the entry was put into the table.
                        callback.connectWith(certificates.get(packageName).getCertificateInfo());
                    }

                    callback.reset();

                    Intent intent = new Intent("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }).start();
        }
    }

    /**
     * Returns whether the package was tracked at call time. Removal from memory and from the
     * database then happens on a new thread after waitForLock(). Untracked packages only trigger
     * reset().
     */
    public boolean onApplicationRemoved(final String packageName) {
        Log.d(TAG, "onApplicationRemoved");
        boolean ret = false;

        if (certificates.containsKey(packageName)) {
            ret = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Database Update Progress State : " + updating);
                    waitForLock();
                    removeApp(packageName);
                    updateDatabase(2, packageName);
                    callback.reset();

                    Intent intent = new Intent("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }).start();
        } else {
            Log.i(TAG, "Package name found : " + packageName);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    waitForLock();
                    callback.reset();
                }
            }).start();
        }

        return ret;
    }

    /**
     * Sets the app's display name through setPackageName(). The first choice is the app's string
     * resource com.mirrorlink.app.certificate.name. Otherwise, for any package but the one
     * excluded test package and only with the CCC root selected, the LAUNCH activity label or the
     * application label is used. In all other cases the name is unchanged.
     */
    public void resolveAppLabel(Application app) {

        if (app == null) {
            return;
        }

        if (packageManager == null) {
            Log.e(TAG, "PackageManager doesn't exist.");
            return;
        }
                
        try {
            Resources resources = packageManager.getResourcesForApplication(app.getKey());
            // getIdentifier() returns 0 when the resource does not exist.
            int id = resources.getIdentifier("com.mirrorlink.app.certificate.name", "string", app.getKey());
            
            if (id > 0) {
                String name = resources.getString(id);
                app.setPackageName(name);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Cannot find the app:" + app.getKey());
        }

        if (app.getKey().equals("com.carconnectivity.testapp") == false) {
            if (isCccRootCert() == true) {
                Intent launchIntent = new Intent("com.mirrorlink.android.app.LAUNCH");
                launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                launchIntent.setPackage(app.getKey());
                ActivityInfo activity = launchIntent.resolveActivityInfo(packageManager, 0);
                if (activity != null) {
                    app.setPackageName(activity.loadLabel(packageManager).toString());
                } else {
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                                app.getKey(), PackageManager.GET_META_DATA);
                        app.setPackageName(packageManager.getApplicationLabel(applicationInfo).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parses the XML in the certificate's extension 1.3.6.1.4.1.41577.2.1 into desc and returns
     * the parser's result. The guard rejects only the case where both arguments are null.
     */
    public boolean checkAppCertificate(Application desc, X509Certificate certificate) {
        boolean result = false;

        if (desc == null && certificate == null) {
            Log.e(TAG, "Input Data is NULL");
        } else {
            CertXmlParser parser = null;
            ASN1OctetString oct = ASN1OctetString.getInstance(certificate.getExtensionValue("1.3.6.1.4.1.41577.2.1"));
            byte[] xmlBytes = oct.getOctets();
            String xmlData = new String(xmlBytes);
            parser = new CertXmlParser();
            result = parser.parse(xmlData.getBytes(), desc);
        }

        return result;
    }

    /**
     * Toasts need a looper thread, and callers here are worker threads, so the text is posted to
     * the main-thread handler; with no context nothing is posted.
     */
    public void showMessage(String message) {
        if (context != null) {
            Message main_msg = toastHandler.obtainMessage();
            main_msg.obj = message;
            //sending a new Toast  
            main_msg.sendToTarget();
        }
    }

    /**
     * Runs on the main looper and shows a short toast for each non-empty message.
     */
    private Handler toastHandler = new Handler( Looper.getMainLooper() ) {  
        @Override  
        public void handleMessage( Message msg ) {  

            String curMessage = (String)msg.obj;  

            if (curMessage == null || curMessage.isEmpty() == true) {
                return;
            }

            Toast.makeText(context, curMessage, Toast.LENGTH_SHORT).show();
        }
    }; 

    /**
     * Shows the message for the last error and returns true only when there was none. Download,
     * validation and OCSP failures use their detail field; OCSP failures prefer the response
     * status unless it was successful, and fall back to the response code. Values without a case
     * show nothing and return false.
     */
    private boolean reportStatusError() {
        boolean ret = false;
        switch (errorStatus) {
            case OK:
                ret = true;
                break;
            case INVALID_APP_ID:
            case INVALID_TIME_STEMP:
            case INVALID_SIGNING_ENTITY:
            case SIGNING_ENTITY_UNKNOWN:
            case SIGNING_ENTITY_NO_DEVELOPER_ID:
                showMessage(errorStatus.getMessage());
                break;
            case DOWNLOAD_FAILED:
                showMessage(downloadError.getMessage());
                break;
            case VALIDATION_FAILED:
                showMessage(validationResult.getMessage());
                break;
            case OCSP_CHECK_FAILED:
                if (ocspRespStatus != OcspResponseStatus.OCSP_RESP_STATUS_SUCCESSFUL) {
                    showMessage(ocspRespStatus.getMessage());
                } else {
                    showMessage(ocspRespState.getMessage());
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Thread body started by initialize(). With a database, stored rows lead to reconciling and
     * ageing; no rows mean first boot, which scans, registers, connects and downloads. Readiness
     * is then announced. callback.connect() runs at the end in every case, so a first boot calls
     * it twice.
     */
    @Override  
    public void run() {
        if (dbHelper != null && database != null) {
            if (loadDatabase() == false) {
                // First boot
                Log.i(TAG,"Starting First Boot Process");
                filterMirrorlinkApps(false);
                callback.connect();

                // Only if there are MirrorlinkApps proceed to download them certificates.
                if (certificates.isEmpty() == false) {
                    checkAcmsStatus();
                }
            } else {
                checkModifiedApps();
                applyGracePeriods();
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.htc.mirrorlinkserver.intent.READY_FOR_SHOW_CERTIFICATE"));
        }

        callback.connect();

        // updating is cleared before notifyAll(), so both woken callers and later callers proceed.
        updating = false;
        Log.i(TAG, "Notified all other locked threads to execute");
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
