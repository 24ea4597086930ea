package com.htc.mirrorlinkserver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.VncServerCallback;
import com.htc.mirrorlinkserver.model.VncServerInterface;
import com.htc.mirrorlinkserver.model.KeyPairHolder;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.ContentGroup;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.model.ChannelConfig;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.SessionInfo;
import com.htc.mirrorlinkserver.model.AppDescriptor;
import com.htc.mirrorlinkserver.audioservice.AudioCallback;
import com.htc.mirrorlinkserver.audioservice.AudioErrorCodes;
import com.htc.mirrorlinkserver.audioservice.RtpAudioClient;
import com.htc.mirrorlinkserver.audioservice.RtpAudioService;
import com.htc.mirrorlinkserver.audioservice.RtpAudioStreamer;
import com.htc.mirrorlinkserver.audioservice.RtpManager;
import com.htc.mirrorlinkserver.attestation.ApplicationCallback;
import com.htc.mirrorlinkserver.attestation.AttestationTypes;
import com.htc.mirrorlinkserver.attestation.DapServer;
import com.htc.mirrorlinkserver.cdbserver.CdbServerService;
import com.htc.mirrorlinkserver.cdbserver.ServiceCallback;
import com.htc.mirrorlinkserver.certhandler.CertHandler;
import com.htc.mirrorlinkserver.certhandler.CertificateCallback;
import com.htc.mirrorlinkserver.hsml.HsmlServer;
import com.htc.mirrorlinkserver.descriptor.AndroidNetworkAddressFactory;
import com.htc.mirrorlinkserver.tmserver.TmServerManager;
import com.htc.mirrorlinkserver.tmserver.AppStatus;
import com.htc.mirrorlinkserver.tmserver.AppStatusList;
import com.htc.mirrorlinkserver.tmserver.ApplicationInfo2;
import com.htc.mirrorlinkserver.tmserver.ServerSession;
import com.htc.mirrorlinkserver.vncserver.VncServerService;

import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jupnp.model.action.ActionException;

public class MirrorLinkServer2 {

    /**
     * Session device built by initialize and nulled by shutdown. tryStartSession requires it, and
     * notifyAppStatus and uninstallMlApp use it directly, so they rely on initialize having run.
     */
    private TmServerManager tmServerDevice = null;

    private static final String LOG_TAG = "[MirrorLinkServer]" +
            MirrorLinkServer2.class.getSimpleName();

    /**
     * DAP gateway created in initialize with componentCallback. Its application list is the first
     * one merged by startMlSession, and it supplies the nonce written into certificate content
     * groups.
     */
    private DapServer gateway = null;
    /**
     * Set through setVncServer. Every RemoteException path runs resetVncStatus and then drops it
     * to null, and stopMlSession nulls it too, so a new session needs setVncServer again before
     * tryStartSession can succeed.
     */
    private VncServerInterface vncServerBinder = null;
    /**
     * Audio and CDB binders from the setters. stopMlSession nulls both, so another session cannot
     * start until setAudioService and setCdbService are called again.
     */
    private RtpAudioService.LocalBinder rtpAudioBinder = null;
    private CdbServerService.CdbBinder cdbServerBinder = null;
    private CertHandler certHandler = null;

    private Context context = null;

    // application handling data structures
    private ApplicationRegistry appList = null;
    /**
     * Status strings keyed by app ID and profile. generateAppStatusList fills them at session
     * start, the certificate callbacks add to them, and stopMlSession clears them.
     */
    private AppStatusList appStatusList = null;

    /**
     * Fair lock guarding session state. It must be reentrant because the three service setters and
     * certCallback.connect call tryStartSession while already holding it, and shutdown calls
     * stopMlSession the same way. It is null after releaseLock.
     */
    private ReentrantLock serverLock = null;

    // Internal state variables
    private volatile boolean appListReady = false;
    /**
     * Set by startMlSession and cleared by stopMlSession. It is volatile because code outside the
     * lock reads it, such as appLookup.getStatus and the delayed advertise runnable.
     */
    private volatile boolean sessionActive = false;
    private ComponentHandler componentHandler = null;
    /**
     * Cache of VNC URIs by profile ID. describeRegion and launchUiApp fill it when they start the
     * VNC server. VNC termination and VNC component exits remove one profile, and resetVncStatus
     * and stopMlSession clear it entirely.
     */
    private Hashtable<Integer, String> profileVncUris = null;
    private CommonApiServer commonApi = null;
    /**
     * False until the client reports its own restricted list through setItems. While false,
     * broadcastRestrictedAppList derives the list from certificate data instead of
     * reportedRestrictedApps.
     */
    private boolean restrictedListSynced = false;
    private Set<String> reportedRestrictedApps = null;
    /**
     * Bound to the looper of the thread that ran the constructor. The poller, the session timeout
     * and the delayed advertise all run there, and stopMlSession removes everything pending on it.
     */
    private Handler mainHandler = null;
    // for detecting application changes
    private ActivityManager activityManager = null;
    private KeyguardManager keyguardManager = null;
    private TopAppReceiver topAppReceiver = null;
    /**
     * Package from the last top-app broadcast. getForegroundPackage returns it once in place of
     * the running-task answer and then clears it.
     */
    private String topAppPackage = null;
    private boolean topAppPollingActive = false;
    /**
     * Runs every 1000 ms on mainHandler from the first setLocked(true) until a top-app broadcast,
     * a disconnect or stopMlSession removes it. It calls handleTopAppPackage only when the
     * foreground package differs, ignoring case, from the last one seen. lastPackage starts empty,
     * so the first non-empty answer is always reported.
     */
    private Runnable topAppPoller = new Runnable() {
        private String lastPackage = "";
        private Context context = null;

        @Override
        public void run() {
            // Re-read on each run; while context is null the poller stops reposting itself.
            context = MirrorLinkServer2.this.context;

            if (context != null) {
                String pkgName = getForegroundPackage();

                if (!lastPackage.equalsIgnoreCase(pkgName)) {
                    lastPackage = pkgName;
                    handleTopAppPackage(pkgName);
                }

                // poll again in a second
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Posted 30 s after startMlSession and removed by the first setLocked(true). If no client
     * connects in time it only broadcasts TIMEDOUT (ordinal 2); the session itself keeps running.
     */
    private Runnable sessionTimeout = new Runnable() {
        @Override
        public void run() {
            sendConnectionState(ConnectionState.TIMEDOUT);
        }
    };


    // Lookup of the session's applications, shared with the common API handler
    private MirrorLinkApi appLookup = new MirrorLinkApi() {

        // Rejects a null package with RemoteException. Any other name, known or unknown, returns
        // without changing state.
        @Override
        public void registerPackage(String packageName) throws RemoteException {
            if (packageName == null) {
                throw new RemoteException("Package name cannot be NULL");
            } else if (sessionActive && getSessionByName(packageName) == null) {
                // registration of new packages is not handled
            }
        }

        // Reports the VNC server port while the session flag is set and a binder exists. It
        // returns 0 otherwise, and also when the port query throws.
        @Override
        public int getStatus() {
            int status = 0;

            if (sessionActive && vncServerBinder != null) {
                try {
                    status = vncServerBinder.getPort();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        // Gets the status list from tmCallback.getHandler. For appId 0 that is the full list,
        // which is then searched for an entry with ID 0. The value returned is the status text
        // stored for profile 0 of the entry, or null when nothing matches.
        @Override
        public String getPackageNameAt(int appId) {
            String packageName = null;
            AppStatusList appList = tmCallback.getHandler(appId);
            AppStatus appStatus = null;

            if (null != appList) {
                appStatus = appList.getApp(appId);

                if (null != appStatus) {
                    packageName = appStatus.getStatus(0);
                }
            }

            return packageName;
        }

        @Override
        public Application getSessionById(int appId) {
            return appList != null ? appList.getApplication(appId) : null;
        }

        // Linear scan comparing each application key with the package name; the first match wins.
        // A null packageName throws NullPointerException as soon as the registry holds an app.
        @Override
        public Application getSessionByName(String packageName) {
            if (appList != null) {
                for (Application application : appList.getApplications()) {
                    if (packageName.equals(application.getKey())) {
                        return application;
                    }
                }
            }

            return null;
        }

        // Marks the VNC app Notrunning, notifying the client when that changes, and forgets the
        // binder. Every VNC call after this is skipped until setVncServer supplies a new one.
        @Override
        public void release() {
            resetVncStatus();
            vncServerBinder = null;
        }

        // Returns the current foreground package, with the keyguard placeholder and the one-shot
        // broadcast override applied by getForegroundPackage.
        @Override
        public String getVersion() {
            return getForegroundPackage();
        }

        @Override
        public int[] getPorts(String packageName) {
            return getAppProfileIds(packageName);
        }
    };


    /**
     * Serves requests coming from the MirrorLink client.
     */
    private ServerSession tmCallback = new ServerSession() {

        // Records whether setLocked(true) already ran for this connection. Repeated true calls
        // therefore do nothing, and a false call only broadcasts DISCONNECTED after a recorded
        // connect.
        private volatile boolean connected = false;

        // Builds a fresh registry holding the session's applications. For each disabled
        // application it asks the certificate handler to resolve the label before returning. It
        // returns an empty registry before initialize or after shutdown.
        @Override
        public ApplicationRegistry getFrame(int id) {
            ApplicationRegistry apps = new ApplicationRegistry();

            if (appList != null) {
                apps.addApplications(appList.getApplications());

                for (Application application : apps.getApplications()) {
                    if (!application.isEnabled()) {
                        certHandler.resolveAppLabel(application);
                    }
                }
            }

            return apps;
        }

        // Lists the certificate handler's apps, passing the flag through. It is empty when no
        // certificate handler exists.
        @Override
        public ApplicationRegistry getFrameForFlag(boolean certifiedOnly) {
            ApplicationRegistry apps = new ApplicationRegistry();

            if (certHandler != null) {
                apps.addApplications(certHandler.getCertifiedApps(certifiedOnly));
            }

            return apps;
        }

        // Joins every application ID as eight-digit upper-case hex with commas, then strips the
        // trailing comma. For example, IDs 1 and 26 give "0x00000001,0x0000001A". An empty or
        // missing registry gives an empty string.
        @Override
        public String getSessionId() {
            String appIdList = "";
            List<Application> applications = null;

            if (appList != null) {
                applications = appList.getApplications();

                if (null == applications || 0 == applications.size()) {
                    Log.i(LOG_TAG, "Zero applications");
                } else {
                    for (Application app : applications) {
                        appIdList += String.format("0x%08X", app.getId()) + ",";
                    }

                    if (appIdList.endsWith(",")) {
                        appIdList = appIdList.substring(0, appIdList.length() - 1);
                    }
                }
            }

            Log.i(LOG_TAG, "Initial App ID List : " + appIdList);

            return appIdList;
        }

        // Launches appId for profileId and returns the URI the client should use, or null.
        // Built-in components are matched by comparing the app key with a component class's
        // package name, or with the full class name for the two RTP roles, and each starts through
        // its own binder. Any other key is a UI app: the VNC server is reset and the app is
        // started by intent. Built-in components get a changed-only Foreground update. UI apps get
        // their framebuffer context and a Foreground update that also demotes other VNC apps.
        @Override
        public String describeRegion(int appId, int profileId, int width, int height) {
            String resultUri =  null;
            Application app = appList != null ? appList.getApplication(appId) : null;

            if (app == null) {
                Log.e(LOG_TAG, "Could not find MirrorLinkApplication for AppID: " + appId);
            } else {
                boolean changed = false;
                boolean isUiApp = true;
                String appPackageName = app.getKey();

                Log.i(LOG_TAG, "Launching Application with following details : ");
                Log.i(LOG_TAG, "App ID : " + String.format("0x%08X", appId));
                Log.i(LOG_TAG, "packageName : " + appPackageName);

                if (VncServerService.class.getPackage().getName().equals(appPackageName)) {
                    resultUri = launchVncApp(profileId, width, height);

                    if (resultUri != null) {
                        // Cached so that a later UI launch on this profile reuses the running VNC
                        // server instead of starting it again.
                        profileVncUris.put(profileId, resultUri);
                    }

                    isUiApp = false;
                } else if (RtpAudioStreamer.class.getName().equals(appPackageName)) {
                    resultUri = rtpAudioBinder.launchRtpServer(appId, profileId, null);
                    isUiApp = false;
                } else if (RtpAudioClient.class.getName().equals(appPackageName)) {
                    resultUri = rtpAudioBinder.launchRtpClient(appId, profileId);
                    isUiApp = false;
                } else if (CdbServerService.class.getPackage().getName().equals(appPackageName)) {
                    resultUri = cdbServerBinder.launch(profileId, cdbCallback, commonApi);
                    isUiApp = false;
                } else if (DapServer.class.getPackage().getName().equals(appPackageName)) {
                    resultUri = gateway.launchApplication(profileId);
                    isUiApp = false;
                } else if (HsmlServer.class.getPackage().getName().equals(appPackageName)) {
                    // HSML answers with a fixed URI and only has the VNC server enabled; no VNC
                    // launch happens on this branch.
                    resultUri = HsmlServer.getProtocolUri();

                    try {
                        vncServerBinder.setEnabled(true);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "VNC Binder - RemoteException");
                        e.printStackTrace();
                    }

                    isUiApp = false;
                } else {
                    // Resets the VNC server before each UI app launch, whatever app ran before.
                    resetVncServer();
                    resultUri = launchUiApp(appPackageName, profileId, width, height);
                }

                // Only a launch that produced a URI changes any status; a null URI leaves the
                // status list untouched.
                if (!isUiApp && resultUri != null) {
                    changed = updateAppStatus(appId, profileId, "Foreground");

                    if (changed) {
                        String val = String.format("0x%08X", appId);
                        notifyAppStatus(val);
                        Log.i(LOG_TAG, "App Status Changed.");
                        Log.i(LOG_TAG, "App ID : " + val);
                        Log.i(LOG_TAG, "Profile ID : " + profileId);
                        Log.i(LOG_TAG, "URI : " + resultUri);
                        Log.i(LOG_TAG, "Status : Foreground");
                    }
                } else {
                    if ((resultUri != null)) {
                        // The VNC region is set first. updateUiAppStatus then notifies the client
                        // even when no entry actually changed.
                        applyFrameBufferContext(app.getId(), appPackageName, app);
                        updateUiAppStatus(appId, profileId, "Foreground");
                    }
                }
            }

            return resultUri;
        }

        /**
         * Starts the VNC server for the given profile and returns its URI.
         */
        private String launchVncApp(int appId, int width, int height) {
            // The first parameter receives the profile ID from describeRegion and launchUiApp. The
            // VNC binder is started on the MirrorLink network interface at the given size. A
            // RemoteException marks VNC Notrunning and drops the binder, and the result is null
            // whenever no binder is set.
            String result = null;

            if (vncServerBinder != null) {
                try {
                    result = vncServerBinder
                            .sendCommand(appId,
                                    getNetworkInterface(),
                                    width,
                                    height);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "VNC Binder - RemoteException");
                    e.printStackTrace();
                    resetVncStatus();
                    vncServerBinder = null;
                }
            }

            return result;
        }

        // Shows the lock activity, then fires the LAUNCH action at the package in a new task; if
        // no activity handles it, null is returned. A VNC URI cached for the profile is reused.
        // Otherwise the VNC server is started and cached, and the VNC app is marked Foreground.
        // Either way the call blocks for up to about 4.5 s while the package comes to the front.
        private String launchUiApp(String packageName, int appId, int width, int height) {
            String result = null;

            if (packageName == null) {
                Log.e(LOG_TAG, "Invalid package name.");
            } else {
                LockActivity.launchLockActivity(true, context);

                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setAction("com.mirrorlink.android.app.LAUNCH");
                intent.setPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try{
                    context.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Log.e(LOG_TAG, "Launch UI Application failed.");
                    e.printStackTrace();

                    return result;
                }

                // appId holds the profile ID here, because describeRegion passes profileId in this
                // position.
                result = profileVncUris.get(appId);

                if (result != null) {
                    LockActivity.launchLockActivity(true, context);
                    waitForForeground(packageName);
                } else {
                    Log.i(LOG_TAG, "VNC Server not launched for the profile ID. Launch VNC internally.");
                    result = launchVncApp(appId, width, height);

                    if (result == null) {
                        Log.e(LOG_TAG, "Launch VNC Application failed.");
                    } else {
                        waitForForeground(packageName);
                        profileVncUris.put(appId, result);

                        String vncPackage = VncServerService.class.getPackage().getName();
                        // Requires the VNC server package to have an entry in the application
                        // list, since that entry supplies the ID whose status is set to
                        // Foreground.
                        int vncAppId = appLookup.getSessionByName(vncPackage)
                                .getId();

                        if (updateAppStatus(vncAppId, appId, "Foreground")) {
                            String val = String.format("0x%08X", vncAppId);
                            notifyAppStatus(val);
                        }
                    }
                }
            }

            return result;
        }

        // Polls the foreground package every 100 ms for at most 45 tries, about 4.5 s. It stops
        // early on a match or an interrupt, and it blocks the calling thread the whole time.
        private void waitForForeground(String packageName) {
            int count = 45;

            while (count-- > 0) {
                if (getForegroundPackage()
                        .equals(packageName)) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // When all 45 tries miss, the post-decrement in the loop test leaves count at -1,
            // which this check catches.
            if (count <= 0) {
                Log.d(LOG_TAG, "Timed out for waiting the launch application to be brought to the foreground.");
            }
        }

        // Records packages the client reports as restricted. They accumulate across calls until
        // reset clears them, and from the first call the broadcast carries this set instead of the
        // certificate-derived list.
        @Override
        public void setItems(List<Application> apps) {
            if (!restrictedListSynced) {
                restrictedListSynced = true;
            }

            if (apps != null) {
                for (Application app : apps) {
                    reportedRestrictedApps.add(app.getKey());
                }
            }

            broadcastRestrictedAppList();
        }

        // Stops appId on profileId and reports whether it stopped. Built-in components stop
        // through their binders, and other apps go through terminateUiApp. Built-in components get
        // a changed-only Notrunning update with a notice, while UI apps go through
        // updateUiAppStatus, which always notifies.
        @Override
        public boolean isAllowed(int appId, int profileId) {
            boolean isStopped = false;
            Application app = appList != null ? appList.getApplication(appId) : null;

            if (app == null) {
                Log.e(LOG_TAG, "Could not find MirrorLinkApplication for AppID: " + appId);
            } else {
                String packageName = app.getKey();
                Log.i(LOG_TAG, "Terminate Application with following details : ");
                Log.i(LOG_TAG, "Profile ID=" + profileId);
                Log.i(LOG_TAG, "App ID : " + String.format("0x%08X", appId));
                Log.i(LOG_TAG, "Package Name : " + packageName);

                boolean isUserAp = true;

                // setOption(profileId, true) gives the stop result. The cached URI is dropped so
                // that the next UI launch on that profile starts VNC again.
                if (VncServerService.class.getPackage().getName().equals(packageName)) {
                    try {
                        isStopped = vncServerBinder.setOption(profileId, true);
                        profileVncUris.remove(profileId);
                        isUserAp = false;
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "VNC Binder - RemoteException");
                        e.printStackTrace();
                        resetVncStatus();
                        vncServerBinder = null;
                        isUserAp = false;
                    }
                } else if (RtpAudioStreamer.class.getName().equals(packageName)) {
                    Log.d(LOG_TAG, "before calling terminate Server ");
                    isStopped = rtpAudioBinder.terminateRtpServer(appId, profileId);
                    isUserAp = false;
                } else if (RtpAudioClient.class.getName().equals(packageName)) {
                    isStopped = rtpAudioBinder.terminateRtpClient(appId, profileId);
                    isUserAp = false;
                } else if (CdbServerService.class.getPackage().getName().equals(packageName)) {
                    isStopped = cdbServerBinder.terminateApp(profileId);
                    isUserAp = false;
                } else if (DapServer.class.getPackage().getName().equals(packageName)) {
                    isStopped = gateway.terminateApplication(profileId);
                    isUserAp = false;
                } else {
                    isStopped = terminateUiApp(packageName, appId, profileId);
                }

                if (isUserAp) {
                    updateUiAppStatus(appId, profileId, "Notrunning");
                } else {
                    if (updateAppStatus(appId, profileId, "Notrunning")) {
                        String val = String.format("0x%08X", appId);
                        notifyAppStatus(val);
                        Log.i(LOG_TAG, "App Status Changed.");
                        Log.i(LOG_TAG, "App ID : " + val);
                        Log.i(LOG_TAG, "Profile ID : " + profileId);
                        Log.i(LOG_TAG, "Status : Notrunning");
                    }
                }

                Log.i(LOG_TAG, "TerminateApplication Result : " + isStopped);
            }

            return isStopped;
        }

        // Returns false when no activity answers the TERMINATE action for the package, or when the
        // app has no status entry. A profile other than 0 that is already Notrunning counts as
        // stopped without sending anything. Otherwise the TERMINATE intent is started, the call
        // waits up to about 4.5 s for the package to leave the front, and it returns true even if
        // the package stays.
        private boolean terminateUiApp(String packageName, int appId, int profileId) {
            boolean result = false;

            if (packageName == null) {
                Log.e(LOG_TAG, "Package name is NULL");
            } else {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setAction("com.mirrorlink.android.app.TERMINATE");
                intent.setPackage(packageName);

                PackageManager pm = context.getPackageManager();
                // This query only checks that the package declares a TERMINATE handler. The intent
                // actually started is rebuilt below with FLAG_ACTIVITY_NEW_TASK added.
                List<ResolveInfo> applications = pm.queryIntentActivities(intent, 0);

                if (applications.size() <= 0) {
                    Log.e(LOG_TAG, "Cannot find an application with corresponding package name.");
                } else {
                    Log.i(LOG_TAG, "ML Aware Application found : " + applications.size());

                    AppStatus appStatus = appStatusList.getApp(appId);

                    if (appStatus == null) {
                        Log.e(LOG_TAG, "Cannot retrieve status information for app : " + appId);
                    } else {
                        String state = appStatus.getStatus(profileId);

                        if ("Notrunning".equals(state)
                                && 0 != profileId) {
                            Log.i(LOG_TAG, "Application not running for this profileID");
                            result = true;
                        } else {
                            intent = new Intent();
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setAction("com.mirrorlink.android.app.TERMINATE");
                            intent.setPackage(packageName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(LOG_TAG, "Terminate UI Application failed.");
                                e.printStackTrace();

                                return result;
                            }

                            waitForTermination(packageName);
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        // Counterpart of waitForForeground: 45 polls at 100 ms, ending as soon as the foreground
        // package differs from packageName.
        private void waitForTermination(String packageName) {
            int count = 45;

            while (count-- > 0) {
                if (!getForegroundPackage()
                        .equals(packageName)) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            if (count <= 0) {
                Log.d(LOG_TAG, "Timed out for waiting the application to be terminated.");
            }
        }

        // Finds the certificate content group of appId among all apps the certificate handler
        // lists (certifiedOnly false). It stamps the group with the app ID and, when a gateway
        // exists, sets its name to the gateway's encoded request, or an empty string when that is
        // null. It returns null when no app matches.
        @Override
        public ContentGroup getSetting(int appId) {
            ContentGroup group = null;

            Log.d(LOG_TAG, "Application certificate info req by ML Client");

            if (certHandler != null) {
                List<Application> applications = certHandler.getCertifiedApps(false);

                for (Application app : applications) {

                    if (app.getId() == appId) {
                        group = app.getCallback();
                        break;
                    }
                }
            }

            if (group == null) {
                Log.e(LOG_TAG, "Could not find App Certificate for App: " + appId);
            } else {
                group.setKind(appId);

                if (gateway != null) {
                    String nonce = gateway.getEncodedRequest();
                    Log.i(LOG_TAG, "Set Nonce Value: " + nonce);
                    group.setName(nonce == null ? "" : nonce);
                }
            }

            return group;
        }

        @Override
        public ReentrantLock getLock() {
            return getServerLock();
        }

        // Drives connect and disconnect. The first true call notifies the common API, broadcasts
        // CONNECTED, cancels the 30 s timeout, starts the 1 s top-app poller and registers a
        // permission-protected top-app receiver. It also runs a revocation check on a new thread
        // when the certificate handler reports a connected client. A false call always cancels the
        // timeout and the poller, but undoes the rest only when a connection was recorded.
        @Override
        public void setLocked(boolean state) {
            if (!connected && state) {
                connected = true;
                applyCommonApiState(state);
                sendConnectionState(ConnectionState.CONNECTED);
                mainHandler.removeCallbacks(sessionTimeout);

                // poll the top app package
                mainHandler.postDelayed(topAppPoller, 1000);
                topAppPollingActive = true;
                topAppPackage = null;

                // register receiver for top app package
                topAppReceiver = new TopAppReceiver();
                // Only senders holding the named permission reach this receiver; the disconnect
                // path unregisters it.
                context.registerReceiver(
                        topAppReceiver,
                        new IntentFilter("com.htc.intent.action.TOP_APP_CHANGED"),
                        "com.htc.permission.APP_DEFAULT",
                        null);

                if (CertHandler.hasConnectedClient(context)) {
                    // The check runs on its own thread so setLocked returns without waiting.
                    // certHandler is read again inside because shutdown may null it in the
                    // meantime.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            if (certHandler != null) {
                                certHandler
                                        .runRevocationCheck();
                            }
                        }
                    });

                    t.start();
                }
            } else if (!state) {
                mainHandler.removeCallbacks(sessionTimeout);
                mainHandler.removeCallbacks(topAppPoller);

                if (connected) {
                    connected = false;

                    // unregister top app receiver
                    if (null != topAppReceiver) {
                        context.unregisterReceiver(topAppReceiver);
                        topAppReceiver = null;
                        topAppPackage = null;
                    }

                    applyCommonApiState(state);
                    sendConnectionState(ConnectionState.DISCONNECTED);
                }
            }
        }

        // Hands profile reservation to the audio binder; the answer is false whenever no audio
        // binder is set.
        @Override
        public boolean isReady(int appId, int profileId) {
            return rtpAudioBinder != null ? rtpAudioBinder
                    .reserveProfile(appId, profileId) : false;
        }

        // For appId 0 it returns a new list holding every status entry; for any other ID, a new
        // list holding just that entry. It returns null when the status list is missing, the entry
        // is unknown or the list is empty.
        @Override
        public AppStatusList getHandler(int appId) {
            AppStatusList appList = null;
            AppStatus appEntry = null;

            if (appStatusList == null) {
                Log.e(LOG_TAG, "Invalid Application Status List.");
            } else if (appId != 0) {
                appEntry = appStatusList.getApp(appId);

                if (appEntry == null) {
                    Log.e(LOG_TAG, "Cannot find the status entry for this app.");
                } else {
                    appList = new AppStatusList();
                    appList.putApp(appId, appEntry);
                    Log.i(LOG_TAG, "getAppStatusList(): appId=" + appId + ", status=" + appEntry.getStatus(0));
                }
            } else {
                // This local name shadows the field, so the field is reached through
                // MirrorLinkServer2.this.
                List<AppStatus> appStatusList = MirrorLinkServer2.this.appStatusList.getApps();

                if (0 == appStatusList.size()) {
                    Log.e(LOG_TAG, "Invalid Application Status List.");
                } else {
                    appList = new AppStatusList();
                    appList.addApps(appStatusList);
                }
            }

            return appList;
        }

        // True only when appId has an entry in the session registry.
        @Override
        public boolean isSupported(int appId) {
            boolean supported = false;

            if (appList == null) {
                Log.e(LOG_TAG, "AppList reference invalid");
            } else {
                Application app = appList.getApplication(appId);

                if (null != app) {
                    supported = true;
                }
            }

            return supported;
        }

        // Switches back to certificate-derived restricted apps: it clears the synced flag and the
        // client-reported set, then rebroadcasts.
        @Override
        public void reset() {
            restrictedListSynced = false;
            reportedRestrictedApps.clear();
            broadcastRestrictedAppList();
        }
    };


    // Callback used by the attestation server to query component URIs
    // and to report component exits
    ApplicationCallback componentCallback = new ApplicationCallback() {

        // Returns a URI list for one component label, under the server lock. VNC and HSML both use
        // the VNC binder's list for the network interface, the RTP server and client labels use
        // the audio lists, CDB uses the per-profile list and UPnP uses the device URLs. An unknown
        // label or a missing binder leaves the result null, and a VNC RemoteException also drops
        // the binder.
        @Override
        public List<String> listApplications(String certComponent, int profileId) {
            List<String> urilist = null;

            if (certComponent == null) {
                Log.e(LOG_TAG, "Invalid Component Name");
            } else {
                ReentrantLock lock = getServerLock();

                if (lock == null) {
                    Log.e(LOG_TAG, "Invalid Server Lock Reference");
                } else {
                    lock.lock();

                    if ((AttestationTypes.TerminalMode.VNC.getLabel().equals(certComponent) ||
                            AttestationTypes.TerminalMode.HSML.getLabel().equals(certComponent)) &&
                            vncServerBinder != null) {

                        try {
                            // should return the list containing the available
                            // URIs
                            urilist = vncServerBinder
                                    .getStringList(getNetworkInterface());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            resetVncStatus();
                            vncServerBinder = null;
                        }
                    } else if (AttestationTypes.TerminalMode.RTPS.getLabel().equals(certComponent) &&
                            rtpAudioBinder != null) {
                        urilist = rtpAudioBinder.getServerUriList();
                    } else if (AttestationTypes.TerminalMode.RTPC.getLabel().equals(certComponent) &&
                            rtpAudioBinder != null) {
                        urilist = rtpAudioBinder.getClientUriList();
                    } else if (AttestationTypes.TerminalMode.CDB.getLabel().equals(certComponent) &&
                            cdbServerBinder != null) {
                        urilist = cdbServerBinder.getUris(profileId);
                    } else if (AttestationTypes.TerminalMode.UPNP.getLabel().equals(certComponent) &&
                            tmServerDevice != null) {
                        urilist = tmServerDevice.getDeviceUrls();
                    }

                    lock.unlock();
                }
            }

            return urilist;
        }

        // The exit is not handled here. It is posted as message code 3 with the gateway package
        // and profile, so handleComponentExit runs later on the handler's looper.
        @Override
        public void onServerStopped(int profileId) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("ComponentPackageName", DapServer.class.getPackage().getName());
            data.putInt("ComponentProfileID", profileId);
            msg.what = 3;
            msg.setData(data);
            componentHandler.sendMessage(msg);
        }

    };


    /**
     * Returns a one-element array holding the app's session start time cast to int, so only its
     * low 32 bits survive. It returns null when the package is null, unknown or has no session
     * info.
     */
    private int[] getAppProfileIds(String packageName) {
        int[] appAndProfileIds = null;

        if (packageName == null) {
            Log.e(LOG_TAG, "Invalid Package Name");
        } else {
            Application app = appLookup.getSessionByName(packageName);

            if (app != null) {
                SessionInfo sessionInfo = app.getDetails();

                if (sessionInfo != null) {
                    int appId = (int) sessionInfo
                            .getStartTime();
                    appAndProfileIds = new int[1];
                    appAndProfileIds[0] = appId;
                }
            }
        }

        return appAndProfileIds;
    }


    // Certificate Callback
    CertificateCallback certCallback = new CertificateCallback() {

        // Builds a fresh entry with profile 0 set to Notrunning and stores it under appId. This
        // replaces any existing entry, so an updated app loses its earlier state.
        private void addNotrunningStatus(int appId) {
            int i = 0;

            AppStatus appStatus = new AppStatus();
            appStatus.setAppId(appId);

            for (i = 0; i < 1; i++) {
                appStatus.putStatus(i, "Notrunning");
            }

            appStatusList.putApp(appId, appStatus);
        }

        // Marks the certificate handler's application list ready, on the first call only, and
        // tries to start the session. The start happens here only if every binder and the gateway
        // are already present.
        @Override
        public void connect() {
            Log.i(LOG_TAG, "appListReady()");

            if (appListReady == false) {
                ReentrantLock lock = getServerLock();

                if (lock == null) {
                    Log.e(LOG_TAG, "Invalid Server Lock Reference");
                } else {
                    lock.lock();
                    appListReady = true;
                    tryStartSession();
                    lock.unlock();
                }
            }
        }

        // Sends an explicit broadcast to MirrorLinkConnectionReceiver that the certificate
        // validity check finished. checkCertValidity calls it after every background check,
        // whatever the outcome.
        @Override
        public void disconnect() {
            Log.i(LOG_TAG, "Certificate Validity Completed, sending broadcast");

            if (context == null) {
                Log.d(LOG_TAG, "Application Context is null");
            } else {
                Intent intent = new Intent(context,
                        MirrorLinkConnectionReceiver.class);
                intent.setAction("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_COMPLETED");
                context.sendBroadcast(intent);
            }
        }

        // Adds an app reported by the certificate handler to a running session. The registry
        // entry, the Notrunning status and the device resources are updated under the lock, and
        // the app-list notice is sent after unlocking. Calls outside an active session or before
        // initialize are ignored.
        @Override
        public void connectWith(Application app) {
            int appId = 0;
            boolean appAdded = false;

            Log.i(LOG_TAG, "App Added callback received");

            ReentrantLock lock = getServerLock();

            if (lock == null) {
                Log.e(LOG_TAG, "Invalid Server Lock Reference");
            } else {
                lock.lock();

                if (!isSessionActive()) {
                    Log.i(LOG_TAG, "No Active MirrorLink Session. Ignoring mlAppAdded callback");
                } else if (appList == null || app == null || tmServerDevice == null ||
                        appStatusList == null) {
                    Log.i(LOG_TAG, "Invalid ML App or App List. Ignoring mlAppAdded callback");
                } else {
                    appId = app.getId();
                    appList.putApplication(appId, app);
                    addNotrunningStatus(appId);
                    tmServerDevice.addApplicationResources(app);
                    appAdded = true;
                }

                lock.unlock();
            }

            if (appAdded) {
                tmServerDevice.notifyAppListChanged(String.format("0x%08X",
                        appId));
            }
        }

        // Replaces an already registered app with its new version and ignores unknown IDs. The
        // status resets to Notrunning and the device resources switch from the old object to the
        // new one. The change notice goes out after unlocking.
        @Override
        public void disconnectFrom(Application app) {
            int appId = 0;
            boolean appUpdated = false;

            Log.i(LOG_TAG, "App Updated callback received");

            ReentrantLock lock = getServerLock();

            if (lock == null) {
                Log.e(LOG_TAG, "Invalid Server Lock Reference");
            } else {
                lock.lock();

                if (!isSessionActive()) {
                    Log.i(LOG_TAG, "No Active MirrorLink Session. Ignoring mlAppAdded callback");
                } else if (appList == null || app == null || tmServerDevice == null ||
                        appStatusList == null) {
                    Log.i(LOG_TAG, "Invalid ML App or App List. Ignoring mlAppAdded callback");
                } else {
                    appId = app.getId();
                    Application oldApp = appList.getApplication(appId);

                    if (oldApp == null) {
                        Log.i(LOG_TAG, "Invalid App ID. Ignoring mlAppUpdated callback");
                    } else {
                        appList.putApplication(appId, app);
                        addNotrunningStatus(appId);
                        tmServerDevice.updateApplicationResources(oldApp, app);
                        appUpdated = true;
                    }
                }

                lock.unlock();
            }

            if (appUpdated) {
                tmServerDevice.notifyAppListChanged(String.format("0x%08X",
                        appId));
            }
        }

        // Returns the CLIENT_MANUFACTURER entry of the connected client's info bundle, or null
        // when the device or the bundle is missing.
        @Override
        public String getStatus() {
            String userName = null;

            if (tmServerDevice == null) {
                Log.e(LOG_TAG, "Invalid TmServerDevice Reference");
            } else {
                Bundle clientInfo = tmServerDevice.getClientInfoBundle();

                if (clientInfo == null) {
                    Log.e(LOG_TAG, "Invalid clientInfo Reference");
                } else {
                    userName = clientInfo.getString("CLIENT_MANUFACTURER");
                }
            }

            return userName;
        }

        // Reports completion of application updates with an in-process broadcast.
        @Override
        public void reset() {
            Log.i(LOG_TAG, "onApplicationUpdationCompleted, sending broadcast");
            broadcastPackageUpdateCompleted();
        }

    };


    // VNC Server Callback
    VncServerCallback.Stub vncCallback = new VncServerCallback.Stub() {

        // Passes the two status bytes from the VNC service to the audio binder under the lock;
        // with no audio binder they are dropped.
        @Override
        public void onPointerEvent(byte status1, byte status2) {
            Log.i(LOG_TAG, "onDeviceStatusChange");
            ReentrantLock lock = getServerLock();

            if (lock == null) {
                Log.e(LOG_TAG, "Invalid Server Lock Reference");
            } else {
                lock.lock();

                if (rtpAudioBinder != null) {
                    rtpAudioBinder.setByteValues(status1, status2);
                }

                lock.unlock();
            }
        }

        // Reports a VNC component exit, storing its argument as the profile ID.
        // handleComponentExit later marks the VNC app Notrunning for that profile and drops its
        // cached URI.
        @Override
        public void onKeyEvent(int appId) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("ComponentPackageName", VncServerService.class.getPackage().getName());
            data.putInt("ComponentProfileID", appId);
            msg.what = 3;
            msg.setData(data);
            componentHandler.sendMessage(msg);
        }

    };


    //
    // Callback registered with the audio service
    //
    AudioCallback audioCallback = new AudioCallback() {

        // Posts an audio exit message. appId is stored as ComponentProfileID, stateId as
        // ComponentAppID and type as ExitType, and handleComponentExit reads them back under those
        // keys.
        @Override
        public void onStateChanged(int type, int appId, int stateId) {
            // send the notification to MLSession
            Log.i(LOG_TAG, "notifyError called " + String.format("0x%08X", stateId));
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("ComponentPackageName", RtpAudioService.class.getPackage().getName());
            data.putInt("ComponentProfileID", appId);
            data.putInt("ComponentAppID", stateId);
            data.putInt("ExitType", type);
            msg.what = 3;
            msg.setData(data);
            componentHandler.sendMessage(msg);
        }

        // Copies the four stream states and the payload types into a bundle outside the lock. It
        // forwards the bundle to the common API under the lock, unless the common API is gone.
        @Override
        public void onSessionInfo(RtpManager.StreamStatus status) {
            Log.i(LOG_TAG, "connectionDetails callback received");
            ReentrantLock lock = getServerLock();

            if (lock == null) {
                Log.e(LOG_TAG, "Invalid Server Lock Reference");
            } else {
                Bundle audioDetails = new Bundle();
                RtpManager.StreamStatus streamStatus = status;
                audioDetails.putInt("MEDIA_AUDIO_OUT", streamStatus.serverState);
                audioDetails.putInt("MEDIA_AUDIO_IN", streamStatus.localState);
                audioDetails.putInt("VOICE_CONTROL", streamStatus.clientState);
                audioDetails.putInt("PHONE_AUDIO", streamStatus.remoteState);
                audioDetails.putString("PAYLOAD_TYPES", streamStatus.payloadType);

                lock.lock();

                if (commonApi != null) {
                    commonApi.notifyAudioConnectionsChanged(audioDetails);
                }

                lock.unlock();
            }
        }

    };


    /**
     * Serves the CDB service: it checks which certificate descriptors match a package on a profile
     * and reports CDB exits like the other component callbacks.
     */
    ServiceCallback cdbCallback = new ServiceCallback() {

        // Returns a bit set built from the app's certificate descriptors: 2 for a CCC entry, and 4
        // for an entry whose ID equals, ignoring case, the provider name the device records for
        // profileId. 8 is added when that matching entry also lists features. Only profile 0
        // passes the range check; invalid input, no session or no certificate gives 0. Example:
        // one CCC entry plus a matching entry with two features gives 2|4|8 = 14.
        @Override
        public int handleServiceRequest(String packageName, int profileId) {
            int result = 0;
            ReentrantLock lock = getServerLock();

            if (lock == null) {
                Log.e(LOG_TAG, "Invalid Server Lock Reference");
            } else if (packageName == null || profileId < 0 || profileId >= 1) {
                Log.e(LOG_TAG, "Invalid input");
            } else {
                lock.lock();

                if (appList == null || !sessionActive) {
                    Log.e(LOG_TAG, "No active mirrorlink session");
                } else {
                    Application application = appLookup.getSessionByName(packageName);

                    if (application == null || application.getCallback() == null) {
                        Log.e(LOG_TAG, "Invalid App Certificate");
                    } else {
                        List<AppDescriptor> providers =
                                application.getCallback().getItems();

                        if (providers == null || providers.size() == 0) {
                            Log.e(LOG_TAG, "Invalid App Certificate");
                        } else {
                            ApplicationInfo2 appInfo = null;

                            try {
                                // A failed lookup is only logged, and the provider name then falls
                                // back as shown on the next line.
                                appInfo = tmServerDevice.findEntry(profileId);
                            } catch (ActionException e) {
                                e.printStackTrace();
                            }

                            String sessionProv = (appInfo != null) ? appInfo.getProviderName() : "";

                            for (AppDescriptor appDescriptor : providers) {
                                if (appDescriptor == null) {
                                    // no handling required
                                } else {
                                    String appId = appDescriptor.getAppId();

                                    if (appId != null && appId.equalsIgnoreCase("CCC")) {
                                        result |= 2;// CCC
                                    } else if (appId != null &&
                                            appId.equalsIgnoreCase(sessionProv)) {
                                        result |= 4;// matches the session's provider

                                        List<?> featuresList = appDescriptor.getFeatures();

                                        if (featuresList != null &&
                                                featuresList.size() > 0) {
                                            result |= 8;// has features
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                lock.unlock();
            }

            return result;
        }

        @Override
        public void onServiceStatus(int profileId) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("ComponentPackageName", CdbServerService.class.getPackage().getName());
            data.putInt("ComponentProfileID", profileId);
            msg.what = 3;
            msg.setData(data);
            componentHandler.sendMessage(msg);
        }

    };


    // The default constructor is made private
    // to create server object with some context
    private MirrorLinkServer2() {
        // do not allow this constructor to be used
    }

    /**
     * @param context application context, must not be null
     */
    public MirrorLinkServer2(Context context) {
        // Both handlers created here bind to the calling thread's looper, so the constructor must
        // run on a thread that has one. The components themselves are created later by initialize.
        this.context = context;

        // Fair ordering: waiting threads get the lock in arrival order.
        serverLock = new ReentrantLock(true);
        componentHandler = new ComponentHandler(this);
        // The common API gets appLookup for its app queries and shares the same lock, so its calls
        // serialize with the server's.
        commonApi = new CommonApiServer(appLookup, context);
        commonApi.setSessionLock(serverLock);

        reportedRestrictedApps = new HashSet<String>();
        mainHandler = new Handler();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Applies the framebuffer context stored for the package, or the default one
     * derived from the application when none is stored.
     *
     * @param appId       Application ID
     * @param packageName Application package name
     * @param app         Application object
     */
    private void applyFrameBufferContext(int appId, String packageName, Application app) {
        // Reuses the regions the common API stored for the package. With none stored, it builds a
        // single full-screen default region from the app's data. Stored regions are pushed
        // straight to the VNC binder, so that path expects the binder to be set.
        if (commonApi == null) {
            Log.e(LOG_TAG, "CommonApi handler is null");
        } else {
            List<AppRegion> fbModes = commonApi.getAppRegions(packageName);

            if (fbModes == null) {
                setDefaultFrameBufferContext(app, appId);
            } else {
                Log.d(LOG_TAG, "Setting FB Context info with previous values");

                try {
                    vncServerBinder.updateRegions(fbModes, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    resetVncStatus();
                    vncServerBinder = null;
                }
            }
        }
    }

    /**
     * Runs on the ComponentHandler looper for message code 3. An audio exit carries its app ID in
     * the bundle, and for exit type AudioErrorCodes.statusCode822 it switches the VNC server mode
     * for that profile; every other exit finds its app ID by package. Under the lock, a VNC exit
     * then drops the profile's cached URI and the app is marked Notrunning. The client is notified
     * after unlocking, and only if the status changed.
     */
    private void handleComponentExit(Message msg) {
        boolean appStatusChanged = false;
        int profileId = 0;
        int appId = 0;

        ReentrantLock lock = getServerLock();

        Log.d(LOG_TAG, "Server Component Exit : " + msg.getData().getString("ComponentPackageName"));

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else if (msg == null) {
            Log.e(LOG_TAG, "Invalid msg");
        } else {
            Bundle retBundle = msg.getData();

            if (retBundle == null) {
                Log.e(LOG_TAG, "Invalid App Data. Ignoring component exit message");
            } else {
                String packageName = retBundle.getString("ComponentPackageName");
                profileId = retBundle.getInt("ComponentProfileID");

                if (packageName == null) {
                    Log.e(LOG_TAG, "Invalid App Data. Ignoring component exit message");
                } else {
                    Log.i(LOG_TAG, "PackageName : " + packageName);
                    Log.i(LOG_TAG, "profileID : " + profileId);

                    if (RtpAudioService.class.getPackage().getName().equals(packageName)) {
                        appId = retBundle.getInt("ComponentAppID");
                        int exitType = retBundle.getInt("ExitType");

                        lock.lock();

                        if (vncServerBinder != null && AudioErrorCodes.statusCode822 == exitType) {
                            try {
                                vncServerBinder.setMode(profileId);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                resetVncStatus();
                                vncServerBinder = null;
                            }
                        }

                        lock.unlock();
                    } else {
                        Application app = appLookup.getSessionByName(packageName);

                        if (app == null) {
                            Log.e(LOG_TAG, "Cannot find " + packageName + " in the applicaiton list.");
                            // Returns before the lock is taken, so nothing needs unlocking.
                            return;
                        }

                        appId = app.getId();
                    }

                    Log.i(LOG_TAG, "appID : " + String.format("0x%08X", appId));
                    lock.lock();

                    if (VncServerService.class.getPackage().getName().equals(packageName) && profileVncUris != null) {
                        profileVncUris.remove(profileId);
                    }

                    appStatusChanged = updateAppStatus(appId, profileId, "Notrunning");

                    lock.unlock();

                    if (appStatusChanged) {
                        String val = String.format("0x%08X", appId);
                        notifyAppStatus(val);
                    }
                }
            }
        }
    }

    /**
     * Drops the app from the registry, the status list and the device resources. Its caller holds
     * the lock and sends the app-list notice itself.
     */
    private void removeMlApp(Application app) {
        if (appList == null || app == null || tmServerDevice == null ||
                appStatusList == null) {
            Log.i(LOG_TAG, "Invalid ML App or App List. Ignoring mlAppAdded callback");
        } else if (!isSessionActive()) {
            Log.i(LOG_TAG, "No Active MirrorLink Session. Ignoring removeMlApp callback");
        } else {
            appList.removeApplication(app.getId());
            appStatusList.removeApp(app.getId());
            tmServerDevice.removeApplicationResources(app);
        }
    }

    /**
     * DO not call externally. Used by internal components
     */
    private void setDefaultFrameBufferContext(Application app, int appId) {
        // Builds one region for appId covering the whole VNC framebuffer. Timestamp and colorMode
        // come from the app's config status, and timeout and update type from its channel info; if
        // either object is missing, all four stay 0. Width and height come from the VNC status
        // bundle, falling back to the real display size when either is 0: a bundle giving 800 by 0
        // on a 1080x1920 display yields a 1080x1920 region. Nothing is sent without a VNC binder.
        Log.d(LOG_TAG, "setDefaultFrameBufferContext");

        Display display = null;

        int timestamp = 0;
        int timeout = 0;
        int colorMode = 0;
        int updateType = 0;

        TimestampedStatus status = app.getConfig();
        ChannelConfig channelInfo = app.getInfo();

        if (status != null && channelInfo != null) {
            // The long timestamp and timeout are cast to int for the region constructor.
            timestamp = (int) status
                    .getTimestamp();
            timeout = (int) channelInfo.getTimeout();
            colorMode = status.getStatus();
            updateType = channelInfo.getLevel();
        }

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        int vncServerWidth = 0;
        int vncServerHeight = 0;

        Point size = new Point();
        display.getRealSize(size);

        try {
            if (vncServerBinder != null) {
                Bundle settings = vncServerBinder
                        .getStatus();

                if (settings != null) {
                    vncServerWidth = settings
                            .getInt("SERVER_PIXEL_WIDTH");
                    vncServerHeight = settings
                            .getInt("SERVER_PIXEL_HEIGHT");
                }

                if (vncServerWidth == 0 || vncServerHeight == 0) {
                    vncServerWidth = size.x;
                    vncServerHeight = size.y;
                }

                AppRegion params = new AppRegion(appId,
                        timestamp, timeout, colorMode, updateType);
                params.setRect(0, 0, vncServerWidth, vncServerHeight);
                List<AppRegion> list = new ArrayList<AppRegion>();
                list.add(params);
                Log.i(LOG_TAG, "Calling setFramebufferContextInfo");
                vncServerBinder.updateRegions(list, false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "Remote exception in vncserver call");
            resetVncStatus();
            vncServerBinder = null;
        }
    }

    /**
     * Sent sticky, so a receiver registered later still gets the last state. The state extra is
     * the enum ordinal (DISCONNECTED 0, CONNECTED 1, TIMEDOUT 2), so reordering ConnectionState
     * changes what receivers see. IsConnected is true only for CONNECTED.
     */
    private void sendConnectionState(ConnectionState state) {
        Intent intent = new Intent("com.htc.HTCMirrorLinkServer.CONNECTION_STATE");
        intent.putExtra("IsConnected", (state == ConnectionState.CONNECTED));
        intent.putExtra("state", state.ordinal());

        Log.d(LOG_TAG, new StringBuilder()
                .append("sendMirrorLinkConnectionState:")
                .append(" isConnected=").append(state == ConnectionState.CONNECTED)
                .append(", state=").append(state.ordinal())
                .toString());

        context.sendStickyBroadcast(intent);
    }

    /**
     * On disable, the blocking listener's visible, connected and enabled flags are cleared in that
     * order. A RemoteException is logged and skips the remaining calls.
     */
    private void applyCommonApiState(boolean enabled) {
        if (commonApi != null) {
            commonApi.notifyMirrorLinkSessionChanged(enabled);

            if (!enabled) {
                try {
                    commonApi.blockingListener.setVisible(false);
                    commonApi.blockingListener.setConnected(false);
                    commonApi.blockingListener.setEnabled(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets one profile's status and returns true only if it actually changed, so callers notify
     * the client once per change. It needs the session flag, an existing entry and a profile of 0
     * or 1; repeating the current status returns false.
     */
    private boolean updateAppStatus(int appId, int profileId, String status) {
        boolean changed = false;

        if (appStatusList == null) {
            Log.e(LOG_TAG, "Invalid App Status List Reference");
        } else if (!sessionActive) {
            Log.e(LOG_TAG, "No MirrorLink Session. Ignore AppStatus Update message.");
        } else if (profileId < 0 || profileId > 1 ||
                status == null) {
            Log.e(LOG_TAG, "Invalid input. Unable to add status entry for app with ID : " + appId);
        } else {
            AppStatus appStatus = appStatusList.getApp(appId);

            if (appStatus == null) {
                Log.e(LOG_TAG, "Unable to find status entry for application with ID : " + appId);
            } else {
                if (status.equals(appStatus.getStatus(profileId))) {
                    Log.e(LOG_TAG, "No change in App Status. No need to send an update");
                } else {
                    appStatus.putStatus(profileId, status);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Works like updateAppStatus over the profiles this loop covers, which is profile 0 only. It
     * returns true when any of them changed.
     */
    private boolean setAppStatusForAllProfiles(int appId, String status) {
        boolean changed = false;

        if (appStatusList == null || status == null) {
            Log.e(LOG_TAG, "Invalid App Status List Reference or input status ");
        } else if (!sessionActive) {
            Log.e(LOG_TAG, "No MirrorLink Session. Ignore AppStatus Update message.");
        } else {
            AppStatus appStatus = appStatusList.getApp(appId);

            if (appStatus == null) {
                Log.e(LOG_TAG, "Unable to find status entry for application with ID : " + appId);
            } else {
                for (int i = 0; i < 1; i++) {
                    if (!status.equals(appStatus.getStatus(i))) {
                        appStatus.putStatus(i, status);
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Stores the status without a change check. For Foreground, each other VNC app that is
     * Foreground on the same profile becomes Background and its ID is appended, giving for example
     * "0x00000005,0x00000007". Apps whose config timestamp equals Application.combine(61440, 1)
     * are excluded. The client is notified with the list even when nothing changed, and no lock is
     * taken here.
     */
    private void updateUiAppStatus(int appId, int profileId, String status) {
        AppStatus as = appStatusList.getApp(appId);

        if (as == null) {
            Log.d(LOG_TAG, "Application Status is null ");
        } else {
            as.putStatus(profileId, status);
            String appIdList = String.format("0x%08X", appId);

            if (status.equals("Foreground")) {

                List<Application> applications = appList.getApplications();

                for (Application application : applications) {
                    int id = application.getId();

                    if (appId != id) {
                        TimestampedStatus configStatus = application
                                .getConfig();
                        ProtocolInfo protocolinfo = application.getSettings();
                        boolean bChanged = false;

                        if (configStatus != null && protocolinfo != null) {
                            long timestamp = configStatus.getTimestamp();
                            String protocolStr = protocolinfo.getProtocolId();
                            long fbTimestamp = Application.combine(61440, 1);

                            if ("VNC".equalsIgnoreCase(protocolStr) &&
                                    timestamp != fbTimestamp) {

                                AppStatus appStatust = appStatusList.getApp(id);

                                if ("Foreground".equals(
                                        appStatust.getStatus(profileId))) {
                                    // need to change the status
                                    appStatust.putStatus(profileId, "Background");
                                    bChanged = true;
                                    Log.i(LOG_TAG, "updateUiAppStatus - " + id +
                                            " is brought to background");
                                }
                            }
                        }

                        if (bChanged) {
                            appIdList += "," + String.format("0x%08X", id);
                        }
                    }
                }
            }

            Log.i(LOG_TAG, "updateUiAppStatus - AppApplication Status Update : " + appIdList);
            notifyAppStatus(appIdList);
        }
    }

    /**
     * Handles a new foreground package from the poller or the top-app broadcast; the server's own
     * package is ignored. Under the lock the package is checked against getForegroundPackage again
     * and handled only if it is still in front. A registered app is set Foreground on profile 0.
     * Each other VNC app is set Notrunning when no running process lists its package, or otherwise
     * demoted from Foreground to Background. Then the VNC framebuffer context is set for the new
     * app, and changed IDs are notified after unlocking.
     */
    private void handleTopAppPackage(String packageName) {
        Log.d(LOG_TAG, "onAppStatusTracked : " + packageName);

        if (packageName.equals(context.getPackageName())) {
            return;
        }

        boolean bChanged = false;
        String appIdList = "";
        // This local text shadows the field; the status list itself is reached through
        // this.appStatusList.
        String appStatusList = "";
        ReentrantLock lock = getServerLock();

        // Labelled block: break servicelock jumps to the unlock below, so the early exits still
        // release the lock.
        servicelock:
        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();

            if (appList == null || this.appStatusList == null) {
                Log.d(LOG_TAG, "Applist or App status list is empty");

                break servicelock;
            }

            // On the broadcast path this call consumes topAppPackage and returns that same package
            // unless the keyguard is locked.
            String topPkgName = getForegroundPackage();

            if (topPkgName.equals(packageName)) {
                List<Application> applications = null;
                Application application = appLookup.getSessionByName(packageName);
                int appId = 0;

                if (application != null) {
                    Log.d(LOG_TAG, "ML Aware app found");
                    appId = application.getId();
                    AppStatus appStatus = this.appStatusList.getApp(appId);

                    if (appStatus == null) {
                        break servicelock;
                    } else {
                        String str = appStatus.getStatus(0);

                        if (!str.equalsIgnoreCase("Foreground")) {
                            appStatus.putStatus(0, "Foreground");
                            bChanged = true;
                            appIdList = String.format("0x%08X", appId);
                        }
                    }
                }

                List<ActivityManager.RunningAppProcessInfo> aliveApps = activityManager.getRunningAppProcesses();

                applications = appList.getApplications();

                for (Application application2 : applications) {
                    String androidPkg = application2.getKey();
                    int id = application2.getId();

                    if (appId != id) {
                        TimestampedStatus configStatus = application2.getConfig();
                        ProtocolInfo protocolinfo = application2.getSettings();

                        if (configStatus != null && protocolinfo != null) {
                            long timestamp = configStatus.getTimestamp();
                            String protocolStr = protocolinfo.getProtocolId();
                            // Apps whose config timestamp equals this fixed
                            // Application.combine(61440, 1) value are left out of the sweep.
                            long fbTimestamp = Application.combine(61440, 1);

                            if ("VNC".equalsIgnoreCase(protocolStr) &&
                                    timestamp != fbTimestamp) {
                                boolean isAlive = false;

                                for (ActivityManager.RunningAppProcessInfo pi : aliveApps) {
                                    // A package counts as alive when any running process lists it
                                    // among its packages.
                                    if (Arrays.asList(pi.pkgList).contains(androidPkg)) {
                                        isAlive = true;
                                        break;
                                    }
                                }

                                AppStatus appStatust = this.appStatusList.getApp(id);
                                boolean bChanged2 = false;

                                if (!isAlive) {//app is not running
                                    String str = appStatust.getStatus(0);
                                    if (!str.equalsIgnoreCase("Notrunning")) {
                                        appStatust.putStatus(0, "Notrunning");
                                        bChanged2 = true;
                                        appStatusList += (application2.getKey() + "Not running");
                                    }
                                } else if ("Foreground".equals(
                                        appStatust.getStatus(0))) {
                                    // need to change the status
                                    appStatust.putStatus(0, "Background");
                                    bChanged2 = true;
                                    appStatusList =
                                            appStatusList + application2.getKey() + "Background";
                                }

                                if (bChanged2) {
                                    if (appIdList.length() > 0) {
                                        appIdList += ",";
                                    }

                                    appIdList += String.format("0x%08X", id);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }

                if (application != null) {
                    applyFrameBufferContext(appId, packageName, application);
                } else {
                    // ML-unaware application: framebuffer context with zeroes
                    WindowManager wm = (WindowManager) context
                            .getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();

                    int vncServerWidth = 0;
                    int vncServerHeight = 0;

                    Point size = new Point();
                    display.getRealSize(size);

                    try {
                        if (vncServerBinder != null) {
                            Bundle settings = vncServerBinder
                                    .getStatus();

                            if (settings != null) {
                                vncServerWidth = settings
                                        .getInt("SERVER_PIXEL_WIDTH");
                                vncServerHeight = settings
                                        .getInt("SERVER_PIXEL_HEIGHT");
                            }

                            if (vncServerWidth == 0 || vncServerHeight == 0) {
                                vncServerWidth = size.x;
                                vncServerHeight = size.y;
                            }

                            // App ID 0 and zero data are used because the front package has no
                            // registry entry. The rectangle still covers the full framebuffer,
                            // sized as in setDefaultFrameBufferContext.
                            AppRegion params = new AppRegion(0,
                                    0, 0, 0, 0);
                            params.setRect(0, 0, vncServerWidth, vncServerHeight);
                            List<AppRegion> list = new ArrayList<AppRegion>();
                            list.add(params);
                            Log.i(LOG_TAG, "Setting setFramebufferContextInfo with Zeroes for Ml-unaware app");
                            vncServerBinder.updateRegions(list, false);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.d(LOG_TAG, "Remote exception in vncserver call");
                        resetVncStatus();
                        vncServerBinder = null;
                    }
                }
            }
        }

        if (null != lock) {
            lock.unlock();
        }

        // The notice goes out after the unlock, so the client call happens outside the server
        // lock.
        if (bChanged && appIdList.length() > 0) {
            notifyAppStatus(appIdList);
        }
    }

    /**
     * The MirrorLink network interface: the USB link (ncm0) that the phone's system brings up
     * when a head unit connects, unless the system property mirrorlink.interface names another.
     */
    public static String getNetworkInterface() {
        return System.getProperty("mirrorlink.interface", "ncm0");
    }

    /**
     * True when the configured interface exists and is up; a SocketException while querying its
     * state still counts as up. The log texts say ncm0 even when the property selects another
     * interface.
     */
    public static boolean isNcmInterfaceUp() {
        boolean val = false;
        NetworkInterface networkInterface = AndroidNetworkAddressFactory
                .findNetworkInterface(getNetworkInterface());

        if (null == networkInterface) {
            Log.d(LOG_TAG, "The network interface ncm0 doesn't exist.");
        } else {
            try {
                if (false == networkInterface.isUp()) {
                    Log.d(LOG_TAG, "The network interface ncm0 is not up.");
                    return val;
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

            val = true;
        }

        return val;
    }

    /**
     * Sent only when the session flag is set and the network interface is up; it relies on
     * initialize having created the device.
     */
    private void notifyAppStatus(String appIdList) {
        if (isSessionActive()) {
            tmServerDevice.notifyAppStatusChanged(appIdList);
        }
    }

    /**
     * Synchronized so that the null written by releaseLock becomes visible to other threads.
     * Callers must null-check the result.
     */
    private ReentrantLock getServerLock() {
        synchronized (this) {
            return serverLock;
        }
    }

    /**
     * Gate called after each binder setter and after the certificate list becomes ready. The
     * session starts only when the list is ready, all three service binders and the gateway exist,
     * and initialize has built the device, so whichever of these arrives last triggers the start.
     */
    private void tryStartSession() {
        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();

            if (appListReady && vncServerBinder != null && rtpAudioBinder != null &&
                    cdbServerBinder != null && gateway != null) {
                if (tmServerDevice != null) {
                    Log.d(LOG_TAG, "Ready to start MirrorLink Session");
                    startMlSession();
                }
            }

            lock.unlock();
        }
    }

    /**
     * Runs with the lock held. It sets the session flag, arms the 30 s timeout and merges the
     * application lists of the gateway, VNC, audio, CDB, HSML and certificate handler in that
     * order, with a VNC failure only logged. After building the status list it starts the device
     * server, and on failure stopMlSession undoes the session. Advertising is posted 3 s later and
     * runs only while the session is still active.
     */
    private boolean startMlSession() {
        boolean success = false;

        if (sessionActive) {
            Log.e(LOG_TAG, "MirrorLinkSession already active. Ignoring this call to StartMLSession");
        } else {
            // Exit messages queued during an earlier session would otherwise change statuses in
            // this new one.
            componentHandler.removeMessages(3);
            sessionActive = true;
            mainHandler.postDelayed(sessionTimeout, 30000L);
            appList.addApplications(gateway.getApplicationList());

            try {
                appList.addApplications(vncServerBinder.getDisplayInfos());
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Problem in getting application list from VNC Server");
                e.printStackTrace();
            }

            appList.addApplications(rtpAudioBinder
                    .getApplicationList());
            appList.addApplications(cdbServerBinder
                    .getServiceInfos());
            appList.addApplications(HsmlServer
                    .getApplicationList());
            appList.addApplications(certHandler
                    .getApplicationList());

            generateAppStatusList();

            success = tmServerDevice.startServer(context, appList);

            // stopMlSession empties the main handler here, which removes the timeout posted above
            // but not the advertise runnable posted next; its sessionActive check keeps that
            // runnable idle.
            if (!success) {
                stopMlSession();
            }

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != tmServerDevice && sessionActive) {
                        tmServerDevice.advertiseDevices();
                    }
                }
            }, 3000);
        }

        return success;
    }

    /**
     * A locked keyguard yields a fixed placeholder package instead of the top task. Otherwise the
     * top running task's package is used, replaced once by a pending top-app broadcast package,
     * and the phone package is reported as the contacts package named below.
     */
    private String getForegroundPackage() {
        String topActivityName = "";

        if (keyguardManager.isKeyguardLocked()) {
            topActivityName = "com.htc.mirrorlinkserver.fakelockscreen";
        } else {
            List<ActivityManager.RunningTaskInfo> mRunningTaskList =
                    activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topActivityInfo =
                    mRunningTaskList.get(0);
            ComponentName comp = topActivityInfo.topActivity;
            topActivityName = comp.getPackageName();

            if (null != topAppPackage) {
                topActivityName = topAppPackage;
                topAppPackage = null;
            }

            if (topActivityName != null &&
                    topActivityName.equals("com.android.phone")) {
                topActivityName = "com.htc.contacts";
            }
        }

        return topActivityName;
    }

    /**
     * Does nothing without a VNC binder; a RemoteException is only logged.
     */
    private void resetVncServer() {
        try {
            if (vncServerBinder != null) {
                vncServerBinder.reset();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one new entry per registered app, with profile 0 set to Notrunning. Null apps are
     * skipped, and a repeated ID replaces the earlier entry. It relies on initialize having
     * created appStatusList.
     */
    private void generateAppStatusList() {
        List<Application> applications = appList.getApplications();

        if (applications == null || applications.size() == 0) {
            Log.e(LOG_TAG, "AppList empty. Cannot generate app status list");
        } else {

            for (Application application : applications) {
                if (application == null) {
                    Log.e(LOG_TAG, "Invalid app reference. " +
                            "Cannot add to app status list");
                } else {
                    int i = 0;

                    AppStatus appStatus = new AppStatus();
                    appStatus.setAppId(application.getId());

                    for (i = 0; i < 1; i++) {
                        appStatus.putStatus(i, "Notrunning");
                    }

                    appStatusList.putApp(application.getId(), appStatus);
                }
            }
        }
    }

    /**
     * Forgets every cached VNC URI, not only one profile's, and marks the VNC server app
     * Notrunning when the VNC server package has an entry in the application list.
     */
    private void resetVncStatus() {
        if (null != profileVncUris) {
            profileVncUris.clear();
        }

        String packageName = VncServerService.class.getPackage().getName();
        Application vncApp = appLookup.getSessionByName(packageName);

        if (vncApp != null && setAppStatusForAllProfiles(vncApp.getId(), "Notrunning")) {
            notifyAppStatus(String.format("0x%08X", vncApp.getId()));
        }
    }

    /**
     * Collects each package, among apps the certificate handler lists as certified, for which any
     * comma-separated certifying entity has non-empty RESTRICTED certificate info. The set removes
     * duplicates when several entities match. The result is null without a certificate handler.
     */
    private ArrayList<String> getRestrictedPackages() {
        ArrayList<String> pkgList = null;

        if (certHandler != null) {
            Set<String> packageSet = new HashSet<String>();

            for (Application application :
                    certHandler.getCertifiedApps(true)) {
                String pkgName = application.getKey();
                Bundle certInfo = null;

                final String[] entityArray =
                        certHandler
                                .getCertifyingEntities(pkgName)
                                .split(",");

                for (String cert : entityArray) {
                    certInfo = certHandler
                            .getEntityCertInfo(pkgName, cert);

                    if (certInfo != null &&
                            certInfo
                                    .getString("RESTRICTED") != null &&
                            certInfo
                                    .getString(
                                            "RESTRICTED").length() > 0) {
                        packageSet.add(pkgName);
                    }
                }
            }

            pkgList = new ArrayList<String>(packageSet);
        }

        return pkgList;
    }

    /**
     * Sticky broadcast of restricted packages. The list is certificate-derived until the client
     * reports its own through setItems, and the reported set after that. Nothing is sent when the
     * list is null, which happens without a certificate handler.
     */
    private void broadcastRestrictedAppList() {
        ArrayList<String> packageList = null;

        Log.i(LOG_TAG, "broadcastDriveCertifiedAppList()");

        if (context != null) {
            if (!restrictedListSynced) {
                packageList = getRestrictedPackages();
            } else {
                packageList = new ArrayList<String>(reportedRestrictedApps);
            }

            if (packageList != null) {
                Intent intent = new Intent(
                        "com.htc.HTCMirrorLinkServer.RESTRICTEDAPPLIST_UPDATE");
                intent.putStringArrayListExtra(
                        "RestrictedAppList", packageList);
                context.sendStickyBroadcast(intent);
            }
        }
    }

    /**
     * Local broadcast, so only receivers in this process see it.
     */
    private void broadcastPackageUpdateCompleted() {
        if (context == null) {
            Log.d(LOG_TAG, "Application Context is null");
        } else {
            Intent intent = new Intent("com.htc.HTCMirrorLinkServer.PACKAGE_UPDATE_COMPLETED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Drops the server lock; later calls that need the lock do nothing.
     */
    public void releaseLock() {
        synchronized (this) {
            serverLock = null;
        }
    }

    /**
     * Sets the VNC server binder and registers the callbacks with it.
     *
     * @param vncServer VNC server binder, or null when the service is gone
     */
    public void setVncServer(VncServerInterface vncServer) {
        // Stores the binder under the lock. With a common API present, the binder becomes the
        // display controller, receives the VNC and blocking-listener callbacks and may start the
        // session; if registration throws, the binder is dropped. A null binder marks the VNC app
        // Notrunning and clears all cached URIs. A non-null binder without a common API is stored
        // but not registered.
        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();
            vncServerBinder = vncServer;

            if (vncServerBinder != null && commonApi != null) {
                commonApi.setDisplayController(vncServerBinder);

                try {
                    if (vncServerBinder == null) {
                        Log.i(LOG_TAG, "VNC Server Service is null");
                    } else if (commonApi == null) {
                        Log.i(LOG_TAG, "Common API handler is null");
                    }

                    vncServerBinder.registerCallbacks(vncCallback, commonApi
                            .getBlockingListener());
                    tryStartSession();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Remote Exception for VNC Service Handled, mMlVncServerCB not set");
                    e.printStackTrace();
                    vncServerBinder = null;
                }
            } else if (vncServerBinder == null) {
                resetVncStatus();
            }

            lock.unlock();
        }
    }

    /**
     * @param audioServerBinder audio service instance
     */
    public void setAudioService(RtpAudioService.LocalBinder audioServerBinder) {
        // Stores the audio binder under the lock. With a common API present, it also hands the
        // binder the context, registers audioCallback, shares the binder with the common API and
        // tries to start the session. A null argument only clears the binder.
        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();
            rtpAudioBinder = audioServerBinder;

            if (rtpAudioBinder != null && commonApi != null) {
                rtpAudioBinder.setContext(context);
                rtpAudioBinder.registerCallback(audioCallback);
                commonApi.setAudioService(rtpAudioBinder);
                tryStartSession();
            }

            lock.unlock();
        }
    }

    /**
     * @param cdbBinder CDB instance
     */
    public void setCdbService(CdbServerService.CdbBinder cdbBinder) {
        // Stores the CDB binder under the lock and, with a common API present, shares it and tries
        // to start the session.
        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();
            cdbServerBinder = cdbBinder;

            if (cdbServerBinder != null && commonApi != null) {
                commonApi.setCdbService(cdbServerBinder);
                tryStartSession();
            }

            lock.unlock();
        }
    }

    /*
    passes an installed package to the certificate handler
     */
    public void removeAppCertificate(String packageName) {
        // Passes the package to the certificate handler's install handling under the lock. With no
        // lock or no certificate handler, the IllegalStateException is caught and the
        // package-update-completed broadcast is sent at once. The finally block unlocks only when
        // a lock was obtained.
        ReentrantLock lock = null;

        try {
            lock = getServerLock();

            if (lock == null) {
                throw new IllegalStateException("Invalid Server Lock Reference");
            } else {
                lock.lock();

                if (certHandler == null) {
                    throw new IllegalStateException("CertHandler doesn't exist.");
                } else {
                    certHandler.onApplicationInstalled(packageName);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            certCallback.reset();
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
    }

    /*
    removes an uninstalled package from the session's application list
     */
    public void uninstallMlApp(String packageName) {
        // Removes the package from the certificate handler and, when that succeeds and the package
        // is in the registry, from the session too. The app-list notice is sent after unlocking.
        boolean removed = false;
        ReentrantLock lock = getServerLock();
        Application app = null;

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();

            if (certHandler != null) {
                removed = certHandler
                        .onApplicationRemoved(packageName);

                if (removed) {
                    app = appLookup
                            .getSessionByName(packageName);

                    if (app != null) {
                        removeMlApp(app);
                    } else {
                        removed = false;
                    }
                }
            }
        }

        if (null != lock) {
            lock.unlock();
        }

        // app is non-null here, because removed is set back to false when the package had no
        // registry entry.
        if (removed) {
            tmServerDevice.notifyAppListChanged(String.format("0x%08X",
                    app.getId()));
        }
    }

    /**
     * Stricter than the sessionActive flag: it also requires the network interface to exist and be
     * up, so a session whose link went down counts as inactive.
     */
    public boolean isSessionActive() {
        boolean isActive = false;

        if (!sessionActive) {
            Log.d(LOG_TAG, "There is no active MirrorLink session.");
        } else {
            isActive = isNcmInterfaceUp();
        }

        return isActive;
    }

    /**
     * Creates the server components.
     *
     * @return true if the initialization is successful
     */
    public boolean initialize() {
        // Builds the components once under the lock: device, gateway, registry, status list, URI
        // cache and certificate handler. It then links the device and the certificate handler into
        // the common API. A second call before shutdown logs and returns false. The result is the
        // certificate handler's own initialize result, and the components stay in place even when
        // that fails.
        boolean success = false;

        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();

            if (context == null) {
                Log.e(LOG_TAG, "Invalid Application Context Reference");
            } else {
                if (tmServerDevice != null) {
                    Log.e(LOG_TAG, "Multiple initializations of MirrorLinkServer Handler");
                } else {
                    tmServerDevice = new TmServerManager(tmCallback, commonApi);

                    gateway = new DapServer(componentCallback, context);
                    appList = new ApplicationRegistry();
                    appStatusList = new AppStatusList();
                    profileVncUris = new Hashtable<Integer, String>();
                    certHandler = new CertHandler(context,
                            certCallback, commonApi);

                    success = certHandler.initialize();

                    if (!success) {
                        Log.i(LOG_TAG, "Cert Handler initialization failed");
                    }

                    if (commonApi != null) {
                        commonApi.setSessionManager(tmServerDevice);
                        commonApi.setCertHandler(certHandler);
                    }
                }
            }

            lock.unlock();
        }

        return success;
    }

    /**
     * Stops the session and releases the server components.
     */
    public void shutdown() {
        // Releases the common API and stops the session; stopMlSession can take the reentrant lock
        // again. It then unregisters the certificate handler, releases the gateway, nulls every
        // component and clears KeyPairHolder. Afterwards getBinder returns null and initialize can
        // build the components again.
        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();

            if (commonApi != null) {
                commonApi.release();
            }

            stopMlSession();

            if (certHandler != null) {
                certHandler.unregisterReceiver();
                certHandler = null;
            }

            if (gateway != null) {
                gateway.release();
                gateway = null;
            }

            commonApi = null;
            appListReady = false;
            appList = null;
            appStatusList = null;
            profileVncUris = null;
            tmServerDevice = null;
            KeyPairHolder.clear();

            lock.unlock();
        }
    }

    /**
     * Works without a running session too: it always stops the poller, empties the main handler of
     * the timeout, advertise and poller, and clears the synced flag. With a session, it calls
     * setOption(0, false) on VNC, stops the device server, clears registry, statuses and URI
     * cache, drops the VNC, audio and CDB binders and runs the disconnect path of setLocked.
     * Pending exit messages are removed last.
     */
    public void stopMlSession() {
        ReentrantLock lock = getServerLock();

        if (lock == null) {
            Log.e(LOG_TAG, "Invalid Server Lock Reference");
        } else {
            lock.lock();

            if (topAppPollingActive) {
                mainHandler.removeCallbacks(topAppPoller);
                topAppPollingActive = false;
            }

            mainHandler.removeCallbacksAndMessages(null);
            restrictedListSynced = false;

            if (sessionActive) {
                sessionActive = false;

                if (vncServerBinder != null) {
                    try {
                        vncServerBinder.setOption(0, false);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "VNC Binder - RemoteException");
                        e.printStackTrace();
                    } finally {
                        // The binder is dropped even when the call fails, so the next session
                        // needs a fresh setVncServer.
                        vncServerBinder = null;
                    }
                }

                if (tmServerDevice != null) {
                    tmServerDevice.stopServer();
                }

                if (appList != null) {
                    appList.clearApplications();
                }

                if (appStatusList != null) {
                    appStatusList.clear();
                }

                if (profileVncUris != null) {
                    profileVncUris.clear();
                }

                rtpAudioBinder = null;
                cdbServerBinder = null;
                // Unregisters the top-app receiver and broadcasts DISCONNECTED only if a client
                // had connected.
                tmCallback.setLocked(false);
            }

            componentHandler.removeMessages(3);
            lock.unlock();
        }
    }

    /**
     * Get the common API's binder to pass to activities and clients
     *
     * @return the common API binder, or null when there is no handler
     */
    public IBinder getBinder() {
        return commonApi != null ? commonApi.getCommonApiService() : null;
    }

    /**
     * Checks the certificate validity on a background thread
     */
    public void checkCertValidity() {
        // Starts a revocation check on a new thread while holding a partial wake lock; the server
        // lock is held only while the thread is started. The worker reads certHandler again, so a
        // shutdown in between skips the check. Its finally block releases the wake lock and sends
        // the validity-completed broadcast whatever happens.
        ReentrantLock lock = getServerLock();

        if (lock == null || context == null) {
            Log.d(LOG_TAG, "Lock is null");
        } else {
            lock.lock();

            if (certHandler != null) {
                // keep the CPU awake until the check has finished
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                final PowerManager.WakeLock wakeLock =
                        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CheckCertValidity_900");

                wakeLock.acquire();
                Thread checkCertValidityTask = new Thread(new Runnable() {
                    public void run() {
                        try {
                            CertHandler handler = certHandler;

                            if (handler != null) {
                                handler.runRevocationCheck();
                            }
                        } finally {
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }

                            certCallback.disconnect();
                        }
                    }
                });
                checkCertValidityTask.start();
            } else {
                Log.d(LOG_TAG, "CertHandler is null");
            }

            lock.unlock();
        }
    }

    /**
     * Once a top-app broadcast arrives, polling stops for the rest of the connection and only
     * these broadcasts drive foreground changes. The package is stored so that
     * getForegroundPackage, called inside handleTopAppPackage, returns it.
     */
    private class TopAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null &&
                        action.equals("com.htc.intent.action.TOP_APP_CHANGED")) {
                    if (topAppPollingActive) {
                        mainHandler.removeCallbacks(topAppPoller);
                        topAppPollingActive = false;
                    }

                    topAppPackage = intent.getStringExtra("TopAppPackageName");
                    handleTopAppPackage(topAppPackage);
                }
            }
        }
    }

    /**
     * The ordinals travel in the connection-state broadcast, so the order of these constants is
     * part of that broadcast's contract.
     */
    private enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        TIMEDOUT
    }

    // Handler to enable Async Call
    // - Component exit call
    private static class ComponentHandler extends Handler {
        /**
         * Weak reference, so queued messages do not keep the server reachable.
         */
        private WeakReference<MirrorLinkServer2> owner = null;

        /**
         * @param mlServerApp server that handles the messages
         */
        public ComponentHandler(MirrorLinkServer2 mlServerApp) {
            this.owner = new WeakReference<MirrorLinkServer2>(mlServerApp);
        }

        /**
         * Only code 3, a component exit, is handled, and other codes are ignored. The owner is
         * used without a null check, so it must still be reachable when a message is delivered.
         */
        @Override
        public void handleMessage(Message msg) {
            final MirrorLinkServer2 ausHandler = owner.get();

            switch (msg.what) {
                case 3:
                    Log.i(LOG_TAG, "ServerComponentExit Received");
                    ausHandler.handleComponentExit(msg);
                    break;
                default:
                    break;
            }
        }
    }

}
