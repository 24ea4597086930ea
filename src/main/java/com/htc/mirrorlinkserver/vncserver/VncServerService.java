/*
 * Runs the VNC side of a MirrorLink connection as an Android service. Its binder hands out server
 * socket URIs, starts a VncSessionHandler thread for each profile id and answers queries about the
 * current session, while sessionCallback forwards session events to the registered
 * VncServerCallback and VncCommonApiCallback. Sessions and their listening sockets sit in two
 * Hashtables keyed by profile id, and their multi-step changes happen under the lock object, which
 * deinitService sets to null so later calls can tell the service is torn down. A client connecting
 * keeps the screen on, hides the status bar and broadcasts a projector state; session end undoes
 * these and leaves the cleanup to ServiceHandler. onDestroy terminates and joins every remaining
 * session before clearing the state.
 */
package com.htc.mirrorlinkserver.vncserver;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.htc.mirrorlinkserver.LockActivity;
import com.htc.mirrorlinkserver.MirrorLinkServer;
import com.htc.mirrorlinkserver.R;
import com.htc.mirrorlinkserver.hsml.HsmlServer;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;
import com.htc.mirrorlinkserver.model.VncCommonApiCallback;
import com.htc.mirrorlinkserver.model.VncServerCallback;
import com.htc.mirrorlinkserver.model.VncServerInterface;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.net.PortRange;
import com.htc.mirrorlinkserver.net.TcpServerSocket;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class VncServerService extends Service {
    /**
     * Active sessions by profile id. Only sendCommand adds entries, and it does so after the
     * session thread has started. Each removal follows a terminate and join of that session.
     */
    private Hashtable<Integer, VncSessionHandler> sessionHandlers;
    /**
     * Listening sockets by profile id. A socket can be here with no session, because getStringList
     * binds the profile 0 socket ahead of time and sendCommand later reuses it.
     * closeSocketsWithoutSession closes only those unpaired sockets, since sessions close their
     * own.
     */
    private Hashtable<Integer, TcpServerSocket> serverSockets;

    private VncServerBinder binder;
    /**
     * Regions handed to each new VncSessionHandler. The list starts as one full-screen region and
     * updateRegions replaces it as a whole.
     */
    private List<AppRegion> contextInfoList;
    /**
     * Set by registerCallbacks and null until then, so onInputStatusChanged and ServiceHandler
     * check it before each call.
     */
    public VncServerCallback statusCallback;
    /**
     * Set by registerCallbacks and possibly null, so every forward in sessionCallback that uses it
     * checks first and otherwise only logs.
     */
    public VncCommonApiCallback commonApi;

    /**
     * Built in initService during onCreate, so its messages are handled on the looper of the
     * thread that ran onCreate.
     */
    private ServiceHandler handler;
    /**
     * Guards the two Hashtables for multi-step changes. deinitService sets it to null, and
     * onDestroy, setOption and ServiceHandler treat null as the service having been torn down.
     */
    private Object lock;

    /**
     * Created without a looper argument at construction, so it posts to the looper of the
     * constructing thread. It is used only for the periodic alive broadcast.
     */
    private Handler mainHandler = new Handler();
    /**
     * Has a single thread, so the lock and orientation updates from screenReceiver run one at a
     * time, in the order they were queued, off the thread that delivers broadcasts. onDestroy
     * shuts it down.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Last seen display density. onConfigurationChanged compares the new density against it to
     * decide whether the session must refresh its settings.
     */
    private int densityDpi = 0;

    /**
     * Registered in initService and unregistered in deinitService. Screen on, screen off and
     * user-present events refresh the session's lock state. Configuration changes push a new
     * orientation, but only once setEnabled(true) has set the HsmlServer version to 0.8.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final VncSessionHandler session;
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ||
                intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Only the current session receives the update; with no session the event is
                // dropped.
                session = getCurrentSession();
                if (session != null) {
                    // Runs on the executor thread instead of the main thread.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            session.updateDeviceLock();
                        }
                    });
                }
            } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // The assignment sits inside the condition, so session is read only when the
                // version check passes.
                if (HsmlServer.getInstance().matchesVersion(0, 8) && (session = getCurrentSession()) != null) {
                    // Runs on the executor thread instead of the main thread.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            int rotation;
                            // The orientation is read when the task runs, not when the broadcast
                            // arrived. Landscape sends 2, portrait sends 3, and any other value,
                            // such as undefined, falls back to 2.
                            switch (getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_LANDSCAPE:
                                rotation = 2;
                                break;
                            case Configuration.ORIENTATION_PORTRAIT:
                                rotation = 3;
                                break;
                            default:
                                rotation = 2;
                                break;
                            }
                            session.updateOrientation((byte)rotation);
                        }
                    });
                }
            }
        }
    };

    /**
     * Dims the screen but keeps it on while a client is connected. It is not reference counted
     * (see initService), so one release frees it however many acquires came before.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Sends a keep-alive broadcast and re-posts itself on mainHandler every 50000 ms.
     * setWakeLockHeld starts it 1000 ms after taking the wake lock and removes it on release, so
     * the broadcast repeats only while the lock is held.
     */
    private Runnable aliveRunnable = new Runnable() {

        private Intent aliveIntent = new Intent("com.htc.HTCMirrorLinkServer.CONNECTION_ALIVE");

        @Override
        public void run() {
            getApplicationContext().sendBroadcast(aliveIntent);
            mainHandler.postDelayed(aliveRunnable, 50000);
        }
    };

    /**
     * Called from onCreate before super.onCreate. It builds the maps and the binder, measures the
     * real display size for the default region and records the density. It then registers
     * screenReceiver and moves the service to the foreground with a notification that opens
     * settings only on test builds.
     */
    private void initService() {
        Log.d("[MirrorLinkServer]VncServerService", "initVncServerService");
        binder = new VncServerBinder();
        sessionHandlers = new Hashtable<Integer, VncSessionHandler>();
        serverSockets = new Hashtable<Integer, TcpServerSocket>();
        statusCallback = null;

        lock = new Object();

        handler = new ServiceHandler(this);

        Log.i("[MirrorLinkServer]VncServerService", "Creating Context info List");

        contextInfoList = new ArrayList<AppRegion>();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "KeepScreenOn_0");
        // Without this, each setWakeLockHeld(true) would need a matching release; with it, the
        // isHeld checks in setWakeLockHeld are enough.
        wakeLock.setReferenceCounted(false);

        // The default region covers the whole physical screen. getRealSize includes system
        // decorations, so a 1080x1920 panel gives rect (0, 0, 1080, 1920) whatever the status or
        // navigation bars take up.
        AppRegion defaultRegion = new AppRegion(0, 0, 0, 0, 0);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        defaultRegion.setRect(0, 0, screenSize.x, screenSize.y);
        contextInfoList.add(defaultRegion);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        densityDpi = metrics.densityDpi;

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(screenReceiver, screenFilter);

        // Stays null on non-test builds, so the notification then has no content intent.
        PendingIntent pendingIntent = null;
        if (MirrorLinkServer.isTestBuild(getPackageManager())) {
            // Intent that opens the settings screen
            Intent settingsIntent = new Intent("com.htc.mirrorlinkserver.SHOW_SETTINGS");
            settingsIntent.setPackage(getPackageName());
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            pendingIntent = PendingIntent.getActivity(this, 0, settingsIntent, 0);
        }

        Notification notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.stat_notify_running_services)
                .setContentTitle(getApplicationContext()
                        .getResources().getString(R.string.notifier_service_connected_title))
                .setContentText(getApplicationContext()
                        .getResources().getString(R.string.notifier_service_connected_text))
                .setContentIntent(pendingIntent).setWhen(0L)
                .setChannelId("com.htc.mirrorlinkserver-CONNECTED_CHANNEL_ID").build();
        // The string resource id doubles as the notification id; stopForeground(true) in onDestroy
        // removes the notification.
        startForeground(R.string.app_name, notification);
    }

    /**
     * Unregisters the receiver and drops every reference. It neither closes sockets nor stops
     * sessions, so onDestroy does those first. Setting lock to null is the signal that other paths
     * check.
     */
    private void deinitService() {
        Log.d("[MirrorLinkServer]VncServerService", "deinitVncServerService");
        unregisterReceiver(screenReceiver);
        handler = null;
        binder = null;
        sessionHandlers.clear();
        sessionHandlers = null;
        contextInfoList = null;
        serverSockets.clear();
        serverSockets = null;
        statusCallback = null;
        lock = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("[MirrorLinkServer]VncServerService", "onBind()");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("[MirrorLinkServer]VncServerService", "onRebind: " + intent);

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("[MirrorLinkServer]VncServerService", "onUnbind()..." + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.d("[MirrorLinkServer]VncServerService", "onCreate()");
        initService();
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        Log.d("[MirrorLinkServer]VncServerService", "onDestroy() ++");

        stopForeground(true);

        executor.shutdown();

        // Failures while restoring settings are only logged, so the session teardown below still
        // runs.
        try {
            this.sendProjectorState(false);
            this.setWakeLockHeld(false);

            this.setStatusBarHidden(false);

        } catch (Exception e) {
            Log.d("[MirrorLinkServer]VncServerService", "Exception Raised while changing settings");
            e.printStackTrace();
        }
        // A null lock means deinitService has already run, so there is nothing left to release.
        if (lock == null) {
            Log.e("[MirrorLinkServer]VncServerService", "mLock is null.");
            super.onDestroy();
            return;
        }
        synchronized (lock) {
            notifyServerTerminated(0);
            // Must come before the sessions are terminated, because it picks sockets by whether
            // their profile still has a session.
            closeSocketsWithoutSession();

            // With no sessions there is nothing to join; this path still deinitializes the service
            // and calls super.
            if (sessionHandlers == null || sessionHandlers.size() == 0) {
                Log.d("[MirrorLinkServer]VncServerService", "No MirrorLink Clients found");
                deinitService();
                Log.d("[MirrorLinkServer]VncServerService", "onDestroy() --");

                super.onDestroy();
                return;
            }

            VncSessionHandler handler;
            Enumeration<VncSessionHandler> vncClientList = sessionHandlers.elements();

            while (vncClientList.hasMoreElements()) {
                handler = vncClientList.nextElement();

                // Each session is terminated with false as its scenario and joined before the next
                // is stopped, so shutdown is sequential. An interrupt only cuts short the wait for
                // that one session.
                handler.terminateSession(false);

                try {
                    handler.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Sessions close their own sockets, so clearing the socket map here only drops the
            // references.
            sessionHandlers.clear();
            serverSockets.clear();
        }

        deinitService();

        Log.d("[MirrorLinkServer]VncServerService", "onDestroy() --");

        super.onDestroy();
    }

    /**
     * Closes sockets whose profile has no session; sessions own and close their own sockets.
     */
    private void closeSocketsWithoutSession() {
        // Covers a call made after deinitService has nulled the map.
        if (serverSockets == null) {
            return;
        }
        for (Map.Entry<Integer, TcpServerSocket> entry : serverSockets.entrySet()) {
            // A null session map means no socket has an owner, so every socket is closed.
            if (sessionHandlers == null || !sessionHandlers.containsKey(entry.getKey())) {
                entry.getValue().close();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("[MirrorLinkServer]VncServerService", "old onConfigurationChanged dpi= " + densityDpi);
        Log.i("[MirrorLinkServer]VncServerService", "new onConfigurationChanged dpi= " + newConfig.densityDpi + " screen size="
                + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp);
        if (densityDpi != newConfig.densityDpi) {
            densityDpi = newConfig.densityDpi;
            Log.i("[MirrorLinkServer]VncServerService", "has changed");
            VncSessionHandler session = getCurrentSession();
            if (session != null) {
                session.onSettingsChanged();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Passes a status value to the common API's setState and only logs when no callback is
     * registered. onDestroy and the last-session paths pass 0; onFirstFrameBufferRequest passes
     * the session's own status.
     */
    private void notifyServerTerminated(int status) {
        if (this.commonApi == null) {
            Log.i("[MirrorLinkServer]VncServerService", "CB instance is null");
        } else {
            try {
                this.commonApi.setState(status);
            } catch (RemoteException e) {
                Log.d("[MirrorLinkServer]VncServerService", "Remote Exception handled");
                e.printStackTrace();
            }
        }
    }

    /**
     * The isHeld checks make both directions idempotent. A second acquire does not post
     * aliveRunnable twice, and a release while not held leaves the handler's callbacks alone.
     */
    private void setWakeLockHeld(boolean held) {
        if (held) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                mainHandler.postDelayed(aliveRunnable, 1000);
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                mainHandler.removeCallbacks(aliveRunnable);
            }
        }
    }

    /**
     * enabled true disables expand, recent, notification icons and system info together; false
     * sets DISABLE_NONE, which restores them. StatusBarManager is hidden API, so it is reached by
     * reflection, and any failure (a missing class, field or method, or a denied permission) is
     * printed and ignored.
     */
    private void setStatusBarHidden(boolean enabled) {
        Log.d("[MirrorLinkServer]VncServerService", "hideStatusBar enable = " + enabled);
        // Test builds skip the hiding step but still run the restore path, so a false call always
        // tries to re-enable the bar.
        if (MirrorLinkServer.isTestBuild(getPackageManager()) && enabled) {
            // Keep the status bar on test builds
            return;
        }

        Object service = getSystemService("statusbar");
        try {
            Class<?> statusBarClazz = Class.forName("android.app.StatusBarManager");
            Method disable = statusBarClazz.getMethod("disable", int.class);
            disable.setAccessible(true);

            // These are static fields, so reflection ignores the service object passed to getInt.
            int expand     = statusBarClazz.getDeclaredField("DISABLE_EXPAND").getInt(service);
            int recent     = statusBarClazz.getDeclaredField("DISABLE_RECENT").getInt(service);
            int notification  = statusBarClazz.getDeclaredField("DISABLE_NOTIFICATION_ICONS").getInt(service);
            int infoBar    = statusBarClazz.getDeclaredField("DISABLE_SYSTEM_INFO").getInt(service);
            int none       = statusBarClazz.getDeclaredField("DISABLE_NONE").getInt(service);
            disable.invoke(service, enabled ? expand | recent | notification | infoBar : none);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every single-session query and callback goes through here. With one session it returns that
     * session; with several, the one returned follows the Hashtable's enumeration order. Returns
     * null when the map is empty or has been cleared by deinitService.
     */
    private VncSessionHandler getCurrentSession() {
        if (sessionHandlers == null || sessionHandlers.size() == 0) {
            Log.d("[MirrorLinkServer]VncServerService", "No VNC Client was connected");
            return null;
        } else {
            // Returns the first connected session.
            return sessionHandlers.elements().nextElement();
        }
    }

    /**
     * Broadcasts EXTRA_STATE 1 when a client connects and 0 on session end, on server termination
     * and on destroy.
     */
    private void sendProjectorState(boolean state) {
        Intent intent = new Intent("com.htc.autobot.PROJECTOR_STATE");
        intent.putExtra("EXTRA_STATE", state ? 1 : 0);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Shared by getInfo and onClientEventConfigReceived so both report the same keys and values.
     */
    private Bundle buildSessionInfoBundle(VncSessionHandler session) {
        int knobKeySupport = session.getKnobKeySet();
        int deviceKeySupport = session.getDeviceKeySet();
        int multimediaKeySupport = session.getMultimediaKeySet();
        int functionKeySupport = session.getFunctionKeys();
        Boolean ituKeySupport = session.isItuKeySupported();
        int touchSupport = session.getSimultaneousTouchEvents();
        // The session's count is offset by one, so a session reporting 0 gives TOUCH_SUPPORT 1 and
        // one reporting 4 gives 5.
        touchSupport = touchSupport + 1;
        // The pressure mask is a fixed value and is not read from the session.
        int pressureSupport = 0x00000001;

        Bundle bundle = new Bundle();
        bundle.putInt("KNOB_KEY_SUPPORT", knobKeySupport);
        bundle.putInt("DEVICE_KEY_SUPPORT", deviceKeySupport);
        bundle.putInt("MULTIMEDIA_KEY_SUPPORT", multimediaKeySupport);
        bundle.putInt("FUNC_KEY_SUPPORT", functionKeySupport);
        bundle.putBoolean("ITU_KEY_SUPPORT", ituKeySupport);
        bundle.putInt("TOUCH_SUPPORT", touchSupport);
        bundle.putInt("PRESSURE_MASK", pressureSupport);

        return bundle;
    }

    /**
     * Given to every VncSessionHandler that sendCommand creates. Most methods turn a session event
     * into a call on commonApi or statusCallback and skip it when that callback is not registered.
     * A RemoteException from the far side is printed and swallowed, so the calling session keeps
     * running.
     */
    public AppCallback sessionCallback = new AppCallback() {
        // The drive mode flag is passed to setVisible on the common API.
        @Override
        public void onDriveModeChanged(boolean drivingMode) {
            if (commonApi != null) {
                try {
                    Log.i("[MirrorLinkServer]VncServerService", "Drive mode changed " + drivingMode);
                    commonApi.setVisible(drivingMode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Asks the common API through isSupported; returns false when no callback is registered or
        // the remote call fails.
        @Override
        public boolean isFbBlockingHandledInApp(int type) {
            boolean result = false;

            if (commonApi == null) {
                Log.i("[MirrorLinkServer]VncServerService", "Common API not found");
            } else {
                try {
                    result = commonApi.isSupported(type);
                } catch (RemoteException e) {
                    Log.d("[MirrorLinkServer]VncServerService", "onFramebufferUnblocked not conveyed");
                    e.printStackTrace();
                }
            }

            return result;
        }

        // Same pattern as isFbBlockingHandledInApp but through hasFeature; false when there is no
        // callback or the remote call fails.
        @Override
        public boolean isAppHandlingBlock(int type) {
            try {
                if (commonApi != null) {
                    return commonApi.hasFeature(type);
                }
            } catch (RemoteException e) {
                Log.d("[MirrorLinkServer]VncServerService", "onFramebufferUnblocked not conveyed");
                e.printStackTrace();
            }
            return false;
        }

        // Reuses notifyServerTerminated only to pass the status on through setState.
        @Override
        public void onFirstFrameBufferRequest(int status) {
            notifyServerTerminated(status);
        }

        // Collects the same twelve values that getStatus on the binder returns and pushes them
        // through notifyEvent, so listeners learn of the change without polling. It needs both a
        // registered callback and a current session.
        @Override
        public void onResolutionChanged() {
            if (commonApi == null) {
                Log.d("[MirrorLinkServer]VncServerService", "CommonApi callback is null");
                return;
            }

            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionHandler not found");
                return;
            }

            int appPixelWidth = session.getDisplayWidth();
            int appPixelHeight = session.getDisplayHeight();
            int serverPixelWidth = session.getUpdateCount();
            int serverPixelHeight = session.getSkippedUpdateCount();
            int serverPadRows = session.getReservedOne();
            int serverPadColumns = session.getReservedTwo();
            int clientPixelWidth = session.getClientWidthInPixel();
            int clientPixelHeight = session.getClientHeightInPixel();
            int mmWidth = session.getClientWidthInMM();
            int mmHeight = session.getClientHeightInMM();
            int distance = session.getClientDistanceMM();
            float dpi = session.getDpi();

            Bundle bundle = new Bundle();
            bundle.putInt("APP_PIXEL_WIDTH", appPixelWidth);
            bundle.putInt("APP_PIXEL_HEIGHT", appPixelHeight);
            bundle.putInt("SERVER_PIXEL_WIDTH", serverPixelWidth);
            bundle.putInt("SERVER_PIXEL_HEIGHT", serverPixelHeight);
            bundle.putInt("SERVER_PAD_ROWS", serverPadRows);
            bundle.putInt("SERVER_PAD_COLUMNS", serverPadColumns);
            bundle.putInt("CLIENT_PIXEL_WIDTH", clientPixelWidth);
            bundle.putInt("CLIENT_PIXEL_HEIGHT", clientPixelHeight);
            bundle.putInt("MM_WIDTH", mmWidth);
            bundle.putInt("MM_HEIGHT", mmHeight);
            bundle.putInt("DISTANCE", distance);
            bundle.putFloat("APP_PIXELS_PER_CLIENT_MM", dpi);

            try {
                commonApi.notifyEvent(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The night mode flag is passed to setEnabled on the common API.
        @Override
        public void onNightModeChanged(boolean nightMode) {
            if (commonApi != null) {
                try {
                    Log.i("[MirrorLinkServer]VncServerService", "Night Mode Changed : " + nightMode);
                    commonApi.setEnabled(nightMode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Pushes the same five pixel format values as getConfig through notifyStatus; it needs a
        // callback and a current session.
        @Override
        public void onPixelFormatChanged() {
            if (commonApi == null) {
                Log.d("[MirrorLinkServer]VncServerService", "CommonApi callback is null");
                return;
            }
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionHandler not found");
                return;
            }
            int bitsPerPixel = session.getBitsPerPixel();
            int depth = session.getPixelDepth();
            int redMax = session.getRedMax();
            int greenMax = session.getGreenMax();
            int blueMax = session.getBlueMax();
            Bundle bundle = new Bundle();
            bundle.putInt("BITS_PER_PIXEL", bitsPerPixel);
            bundle.putInt("DEPTH", depth);
            bundle.putInt("RED_MAX", redMax);
            bundle.putInt("GREEN_MAX", greenMax);
            bundle.putInt("BLUE_MAX", blueMax);
            try {
                commonApi.notifyStatus(bundle);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }

        // The microphone connection flag is passed to setConnected on the common API.
        @Override
        public void onMicInputChanged(boolean connected) {
            if (commonApi != null) {
                try {
                    commonApi.setConnected(connected);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // The only forward that uses statusCallback instead of commonApi: the pointer and system
        // key masks go to onPointerEvent.
        @Override
        public void onInputStatusChanged(byte pointerMask, byte sysKeyMask) {
            if (statusCallback == null) {
                Log.d("[MirrorLinkServer]VncServerService", "onDeviceStatusChange cannot be conveyed, CB instance is null");
            } else {
                try {
                    statusCallback.onPointerEvent(pointerMask, sysKeyMask);
                } catch (RemoteException e) {
                    Log.d("[MirrorLinkServer]VncServerService", "onDeviceStatusChange not conveyed");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports a changed event mapping.
         */
        @Override
        public void onEventMappingChanged(int remoteEvent, int localEvent) {
            // Sends one REMOTE_EVENT and LOCAL_EVENT pair through notifyData; getSessions on the
            // binder returns the whole mapping table in the same bundle shape.
            Log.d("[MirrorLinkServer]VncServerService", "onEventMappingChanged");

            if (commonApi == null) {
                Log.d("[MirrorLinkServer]VncServerService", "CommonAPI callback is null");
                return;
            }
            Bundle bundle = new Bundle();

            bundle.putInt("REMOTE_EVENT", remoteEvent);
            bundle.putInt("LOCAL_EVENT", localEvent);

            Log.i("[MirrorLinkServer]VncServerService", "Bundle Info:");
            Log.i("[MirrorLinkServer]VncServerService", "Remote Event : " + bundle.getInt("REMOTE_EVENT"));
            Log.i("[MirrorLinkServer]VncServerService", "Local Event : " + bundle.getInt("LOCAL_EVENT"));

            try {
                commonApi.notifyData(bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The status is passed unchanged to onErrorCode on the common API.
        @Override
        public void onFrameBufferUnblocked(int status) {
            if (commonApi == null) {
                Log.i("[MirrorLinkServer]VncServerService", "Common API not found");
            } else {
                try {
                    commonApi.onErrorCode(status);
                } catch (RemoteException e) {
                    Log.d("[MirrorLinkServer]VncServerService", "onFramebufferUnblocked not conveyed");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports the session's input capabilities.
         */
        @Override
        public void onClientEventConfigReceived() {
            // Pushes through notifyInfo the same bundle that getInfo returns, built by
            // buildSessionInfoBundle, and needs a current session.
            Log.d("[MirrorLinkServer]VncServerService", "onEventConfigurationChanged");
            if (commonApi == null) {
                Log.d("[MirrorLinkServer]VncServerService", "CommonApi callback is null");
                return;
            }
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionHandler not found");
                return;
            }
            try {
                commonApi.notifyInfo(buildSessionInfoBundle(session));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The three arguments are passed unchanged to setDisplayOption.
        @Override
        public void notifyAudioBlocked(int videoBUS, int audioBUS, boolean isTopRight) {
            if (commonApi == null) {
                Log.i("[MirrorLinkServer]VncServerService", "Common API not found");
            } else {
                try {
                    commonApi.setDisplayOption(videoBUS, audioBUS, isTopRight);
                } catch (RemoteException e) {
                    Log.d("[MirrorLinkServer]VncServerService", "onAudioBlockingNotification not conveyed");
                    e.printStackTrace();
                }
            }
        }

        // All six values are passed unchanged to setViewport.
        @Override
        public void notifyFrameBufferBlocked(int width, int height, int renderRate, int resourceIds, int pictureWidth, int pictureHeight) {
            if (commonApi == null) {
                Log.d("[MirrorLinkServer]VncServerService", "CB instance is null");
                return;
            }
            try {
                commonApi.setViewport(width, height, renderRate, resourceIds, pictureWidth, pictureHeight);
            } catch (RemoteException e) {
                Log.d("[MirrorLinkServer]VncServerService", "onFrameBufferBlocking not conveyed");
                e.printStackTrace();
            }
        }

        // On connect it broadcasts the projector state as on and launches LockActivity. It then
        // waits for the display to reach a landscape rotation, and finally keeps the screen on and
        // hides the status bar.
        @Override
        public void onClientConnected() {
            sendProjectorState(true);

            LockActivity.launchLockActivity(true, VncServerService.this);

            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Polls the rotation every 50 ms. retry starts at 5 and the break comes after the
            // sleep at retry 0, so there are at most six sleeps, about 300 ms, before the wait
            // gives up and carries on anyway; an interrupt also ends the wait early.
            for (int retry = 5; display.getRotation() != Surface.ROTATION_90 && display.getRotation() != Surface.ROTATION_270; retry--) {
                Log.i("[MirrorLinkServer]VncServerService", "It's not locked in landscape orientation yet.");
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                if (retry == 0)
                    break;
            }

            setWakeLockHeld(true);
            setStatusBarHidden(true);
        }

        @Override
        public void onSessionEnded(int profileId, boolean scenario) {
            Log.d("[MirrorLinkServer]VncServerService", "Session De-Initialization initiated, Scenario : " + scenario
                            + " Profile ID : " + profileId);

            Message msg = Message.obtain();
            msg.what = 200;
            Bundle msgData = new Bundle();
            msgData.putInt("PROFILE_ID", profileId);
            msgData.putBoolean("SCENARIO", scenario);
            msg.setData(msgData);
            handler.sendMessage(msg);

            sendProjectorState(false);

            setWakeLockHeld(false);

            setStatusBarHidden(false);
        }

        // Keeps only the session for profileId: every other session is terminated and joined, then
        // its session and socket entries are dropped. With zero or one session nothing changes.
        @Override
        public void onExclusiveAccessRequested(int profileId) {
            Log.d("[MirrorLinkServer]VncServerService", "provideExclusiveAccess() ++");
            synchronized (lock) {
                if (sessionHandlers == null || sessionHandlers.size() == 0) {
                    Log.d("[MirrorLinkServer]VncServerService", "No MirrorLink Client found");
                    return;
                }

                if (sessionHandlers.size() == 1) {
                    Log.i("[MirrorLinkServer]VncServerService", "Only one MirrorLink Client connected hence returning");

                    return;
                }

                Set<Map.Entry<Integer, VncSessionHandler>> entrySet = sessionHandlers.entrySet();
                Iterator<Map.Entry<Integer, VncSessionHandler>> itr = entrySet.iterator();
                Map.Entry<Integer, VncSessionHandler> entry;
                VncSessionHandler session;
                ArrayList<Integer> keys = new ArrayList<Integer>();

                while (itr.hasNext()) {
                    entry = itr.next();

                    // The Integer key is unboxed for this comparison, so profile ids are compared
                    // by value.
                    if (entry.getKey() != profileId) {
                        session = entry.getValue();
                        session.terminateSession(false);

                        try {
                            session.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Keys are collected here and removed after the loop, because removing
                        // from the Hashtable while iterating its entrySet would make the fail-fast
                        // iterator throw.
                        keys.add(entry.getKey());
                    }
                }

                for (int i = 0; i < keys.size(); i++) {
                    Integer key = keys.get(i);
                    sessionHandlers.remove(key);
                    serverSockets.remove(key);
                }

                keys.clear();

            }
            Log.d("[MirrorLinkServer]VncServerService", "Provided Exclusive Access");

            Log.d("[MirrorLinkServer]VncServerService", "provideExclusiveAccess() ++");
        }

        @Override
        public void onVoiceInputActivated() {
        }
    };

    /**
     * The binder returned from onBind; each method below implements one entry of
     * VncServerInterface.
     */
    public class VncServerBinder extends VncServerInterface.Stub {

        public VncServerBinder() {
            Log.d("[MirrorLinkServer]VncServerService", "VncServerServiceBinder created");
        }

        /**
         * Replaces both callbacks at once; passing null for either turns the forwards that use it
         * into no-ops.
         */
        @Override
        public void registerCallbacks(VncServerCallback cb, VncCommonApiCallback commonApi) {
            statusCallback = cb;
            VncServerService.this.commonApi = commonApi;
        }

        /**
         * Looks up the session whose profile id equals type and calls resetInputStatus on it; an
         * unknown id does nothing.
         */
        @Override
        public void setMode(int type) {
            VncSessionHandler handler;
            if (sessionHandlers == null || sessionHandlers.size() == 0) {
                Log.d("[MirrorLinkServer]VncServerService", "Vnc Client List is Empty");
                return;
            } else {
                handler = sessionHandlers.get(type);
                if (handler != null) {
                    handler.resetInputStatus();
                }
            }
        }

        /**
         * Returns one entry describing this VNC server. It is keyed by this class's package name,
         * with that name's hashCode as the reserved value; protocol id and format are both "VNC"
         * and the version is left null.
         */
        @Override
        public List<Application> getDisplayInfos() {
            List<Application> infoList = new ArrayList<Application>();
            Application info = new Application();

            String pkgName = VncServerService.class.getPackage().getName();
            info.setEnabled(true);
            info.setKey(pkgName);
            info.setReserved(pkgName.hashCode());
            info.setPackageName("VNCServer");
            ProtocolInfo appSettings = new ProtocolInfo();
            TimestampedStatus cacheConfiguration = new TimestampedStatus();
            appSettings.setProtocolId("VNC");
            appSettings.setFormat("VNC");
            appSettings.setVersion(null);
            cacheConfiguration.setTimestamp(Application.combine(61440, 1));
            cacheConfiguration.setStatus(128);
            info.setSettings(appSettings);
            info.setConfig(cacheConfiguration);
            infoList.add(info);

            return infoList;
        }

        /**
         * Ends the session for profileId. Projector state, wake lock and status bar are restored
         * first; then, under the lock, the session is terminated with success as its scenario,
         * joined, and removed along with its socket entry. Returns true only when such a session
         * existed.
         */
        @Override
        public boolean setOption(int profileId, boolean success) {
            boolean result = false;

            Log.d("[MirrorLinkServer]VncServerService", "terminateServer(success scenario=" + success + ") ++");
            if (lock == null) {
                Log.e("[MirrorLinkServer]VncServerService", "mLock is null.");
                return false;
            }

            sendProjectorState(false);

            setWakeLockHeld(false);

            setStatusBarHidden(false);

            synchronized (lock) {
                if (sessionHandlers.containsKey(profileId)) {
                    VncSessionHandler handler = sessionHandlers.get(profileId);

                    handler.terminateSession(success);
                    try {
                        handler.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sessionHandlers.remove(profileId);

                    serverSockets.remove(profileId);

                    return true;
                } else {
                    // With no session for that id, status 0 is reported only when no sessions
                    // remain and success is true; the return value stays false in both cases.
                    if (sessionHandlers.size() == 0 && success) {
                        notifyServerTerminated(0);
                    }
                }

                Log.d("[MirrorLinkServer]VncServerService", "terminateServer() --");
            }

            return result;
        }

        /**
         * Starts or reuses the VNC server for profileId and returns its URI, or null on any
         * failure. The arguments are rejected unless extension is 1 and flags is 0, 1 or 2.
         */
        @Override
        public String sendCommand(int profileId, String uri, int extension, int flags) {
            Log.d("[MirrorLinkServer]VncServerService", "launchServer() ++");

            TcpServerSocket serverSocket = null;
            VncSessionHandler sessionHandler = null;
            String connectUri = null;

            if (extension != 1 || (flags < 0 || flags > 2)) {
                Log.d("[MirrorLinkServer]VncServerService", "Invalid Arguments");
                return connectUri;
            }

            Log.d("[MirrorLinkServer]VncServerService", "Profile ID : " + profileId);
            synchronized (lock) {
                boolean newSocket = false;
                // Three cases: with no socket yet, a new one is bound; when a socket and a session
                // both exist, the existing URI is returned without starting a new session; when a
                // socket exists alone, for example bound earlier by getStringList, it is reused
                // for the new session.
                if (serverSockets.containsKey(profileId) == false) {
                    Log.d("[MirrorLinkServer]VncServerService", "Profile ID not found, Creating new Server Socket");
                    serverSocket = createServerSocket(uri);
                    if (serverSocket == null) {
                        return connectUri;
                    }
                    newSocket = true;
                } else {
                    Log.d("[MirrorLinkServer]VncServerService", "Profile ID found, fetching from the Server Socket Table");
                    serverSocket = serverSockets.get(profileId);
                    if (sessionHandlers.containsKey(profileId)) {
                        connectUri = buildServerUri(serverSocket);
                        // If the existing socket cannot produce a URI, it is closed and removed
                        // from the map, and null is returned.
                        if (connectUri == null) {
                            if (serverSocket != null) {
                                serverSocket.close();
                            }
                            serverSockets.remove(profileId);
                            return null;
                        }
                        return connectUri;
                    }
                }

                try {
                    // The session gets the current contextInfoList, so regions set through
                    // updateRegions before the connection apply from the start.
                    sessionHandler = new VncSessionHandler(profileId, serverSocket, sessionCallback,
                            VncServerService.this.getApplicationContext(), extension, flags, contextInfoList);
                    Log.i("[MirrorLinkServer]VncServerService", "Vnc Session Handler Created");
                } catch (MlsException e) {
                    Log.d("[MirrorLinkServer]VncServerService", "Exception Handled");
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    // A new socket was never put in the map, so only a reused socket needs
                    // removing.
                    if (newSocket == false) {
                        serverSockets.remove(profileId);
                    }
                    e.printStackTrace();
                    return null;
                }
                connectUri = buildServerUri(serverSocket);
                if (connectUri == null) {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    if (newSocket == false) {
                        serverSockets.remove(profileId);
                    }
                    return null;
                } else {
                    // The thread starts before the map insert, but both happen under the lock, so
                    // other locked paths see either no entry or a running session.
                    sessionHandler.start();
                    Log.d("[MirrorLinkServer]VncServerService", "Vnc Session handler Thread started");

                    sessionHandlers.put(profileId, sessionHandler);
                    // A reused socket is already in the map, so only a new one is stored.
                    if (newSocket)
                        serverSockets.put(profileId, serverSocket);
                }

                Log.d("[MirrorLinkServer]VncServerService", "launchServer() --");
                return connectUri;
            }
        }

        /**
         * Snapshot of the current session's display values under the same keys that
         * onResolutionChanged sends; null with no session.
         */
        @Override
        public Bundle getStatus() {
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
                return null;
            }

            Bundle bundle = new Bundle();
            int appPixelWidth = session.getDisplayWidth();
            int appPixelHeight = session.getDisplayHeight();
            int serverPixelWidth = session.getUpdateCount();
            int serverPixelHeight = session.getSkippedUpdateCount();
            int serverPadRows = session.getReservedOne();
            int serverPadColumns = session.getReservedTwo();
            int clientPixelWidth = session.getClientWidthInPixel();
            int clientPixelHeight = session.getClientHeightInPixel();
            float appPixelsPerClientMm = session.getDpi();
            int mmWidth = session.getClientWidthInMM();
            int mmHeight = session.getClientHeightInMM();
            int distance = session.getClientDistanceMM();
            bundle.putInt("APP_PIXEL_WIDTH", appPixelWidth);
            bundle.putInt("APP_PIXEL_HEIGHT", appPixelHeight);
            bundle.putInt("SERVER_PIXEL_WIDTH", serverPixelWidth);
            bundle.putInt("SERVER_PIXEL_HEIGHT", serverPixelHeight);
            bundle.putInt("SERVER_PAD_ROWS", serverPadRows);
            bundle.putInt("SERVER_PAD_COLUMNS", serverPadColumns);
            bundle.putInt("CLIENT_PIXEL_WIDTH", clientPixelWidth);
            bundle.putInt("CLIENT_PIXEL_HEIGHT", clientPixelHeight);
            bundle.putFloat("APP_PIXELS_PER_CLIENT_MM", appPixelsPerClientMm);
            bundle.putInt("MM_WIDTH", mmWidth);
            bundle.putInt("MM_HEIGHT", mmHeight);
            bundle.putInt("DISTANCE", distance);
            return bundle;
        }

        /**
         * Returns the same bundle that onClientEventConfigReceived pushes; null with no session.
         */
        @Override
        public Bundle getInfo() {
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
                return null;
            }

            return buildSessionInfoBundle(session);
        }

        @Override
        public List<String> getStringList(String reserved) {
            Log.d("[MirrorLinkServer]VncServerService", "getServerUri() ++");

            List<String> uriList = new ArrayList<String>();
            String connectUri = null;
            TcpServerSocket serverSocket = null;
            boolean bRet = true;

            synchronized (lock) {
                for (int profileId = 0; profileId < 1; profileId++) {
                    if (!serverSockets.containsKey(profileId)) {
                        Log.d("[MirrorLinkServer]VncServerService", "Profile ID " + profileId + " server socket created");
                        serverSocket = createServerSocket(reserved);
                        if (serverSocket == null) {
                            bRet = false;
                        } else {
                            connectUri = buildServerUri(serverSocket);
                            if (connectUri == null) {
                                bRet = false;
                            } else {
                                serverSockets.put(profileId, serverSocket);
                                uriList.add(connectUri);
                            }
                        }
                    } else {
                        Log.d("[MirrorLinkServer]VncServerService", "Profile ID " + profileId + " server socket fetched");
                        serverSocket = serverSockets.get(profileId);
                        connectUri = buildServerUri(serverSocket);
                        if (connectUri == null) {
                            bRet = false;
                        } else {
                            uriList.add(connectUri);
                        }
                    }

                    if (bRet == false) {
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                        serverSockets.remove(profileId);
                        return null;
                    }
                }
            }

            Log.d("[MirrorLinkServer]VncServerService", "getServerUri() --");

            return uriList;
        }

        /**
         * Pushes the microphone and external input flags to every session, each on a new thread,
         * so the binder call returns without waiting. Returns true when at least one session
         * exists and false otherwise; it does not report whether the updates succeeded.
         */
        @Override
        public boolean configure(boolean micInput, boolean externalInput) {
            boolean result = false;

            if (sessionHandlers == null || sessionHandlers.size() == 0) {
                Log.d("[MirrorLinkServer]VncServerService", "Client List is Empty");
                return false;
            } else {
                Enumeration<VncSessionHandler> vncClientList = sessionHandlers.elements();

                while (vncClientList.hasMoreElements()) {
                    final VncSessionHandler handler = vncClientList.nextElement();
                    Log.d("[MirrorLinkServer]VncServerService", "VNC Server Service : Setting microphone status, micInput :  "
                                    + micInput + " voiceInput : " + externalInput);
                    result = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.updateAudioInput(micInput, externalInput);
                        }
                    }).start();
                }
            }

            return result;
        }

        /**
         * A null list is ignored. Otherwise the list replaces contextInfoList even with no session
         * connected, so the next session that sendCommand creates starts with it. Each region is
         * logged, then every running session receives the list through updateRectangles.
         */
        @Override
        public void updateRegions(List<AppRegion> list, boolean flag) {
            if (list == null) {
                Log.i("[MirrorLinkServer]VncServerService", "Context Info List is null");
                return;
            }

            Log.i("[MirrorLinkServer]VncServerService", "setFramebufferContextInfo : Context Info updated " + list.size());
            contextInfoList = list;

            if (sessionHandlers == null || sessionHandlers.size() == 0) {
                Log.d("[MirrorLinkServer]VncServerService", "Client List is Empty");
                return;
            }

            AppRegion appRegion;
            for (int i = 0; i < list.size(); i++) {

                appRegion = list.get(i);
                Log.i("[MirrorLinkServer]VncServerService", "App ID : " + appRegion.getAppId());
                Log.i("[MirrorLinkServer]VncServerService", "X : " + appRegion.getX());
                Log.i("[MirrorLinkServer]VncServerService", "Y : " + appRegion.getY());
                Log.i("[MirrorLinkServer]VncServerService", "Width : " + appRegion.getWidth());
                Log.i("[MirrorLinkServer]VncServerService", "Height : " + appRegion.getHeight());
                Log.i("[MirrorLinkServer]VncServerService", "App Category : " + String.format("0x%08X", appRegion.getAppCategory()));
                Log.i("[MirrorLinkServer]VncServerService", "Cont Category : " + String.format("0x%08X", appRegion.getContentCategory()));
                Log.i("[MirrorLinkServer]VncServerService", "Trust Level of App : " + String.format("0x%08X", appRegion.getAppTrustLevel()));
                Log.i("[MirrorLinkServer]VncServerService", "Trust Level of Cont : " + String.format("0x%08X", appRegion.getContentTrustLevel()));

            }

            Enumeration<VncSessionHandler> vncClientList = sessionHandlers.elements();

            while (vncClientList.hasMoreElements()) {
                VncSessionHandler handler = vncClientList.nextElement();

                handler.updateRectangles(list);

            }

        }

        /**
         * Only true has an effect: it sets the HsmlServer version to 0.8, which enables
         * orientation updates in screenReceiver. false leaves the version unchanged.
         */
        @Override
        public void setEnabled(boolean available) {
            if (available) {
                HsmlServer.getInstance().setVersion(0, 8);
            }
        }

        /**
         * Passes null to every session's updateFrameBufferRects; with no sessions nothing happens.
         */
        @Override
        public void reset() {
            Enumeration<VncSessionHandler> vncClientList;
            VncSessionHandler handler;

            if (sessionHandlers != null && sessionHandlers.size() != 0) {
                vncClientList = sessionHandlers.elements();
                while (vncClientList.hasMoreElements()) {
                    handler = vncClientList.nextElement();

                    // Null clears each session's blocking context in updateFrameBufferRects.
                    handler.updateFrameBufferRects(null);
                }
            }
        }

        /**
         * Returns the current session's isDriverDistracted result, or false when no session
         * exists.
         */
        @Override
        public boolean isRunning() {
            boolean drivingMode = false;
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
            } else {
                drivingMode = session.isDriverDistracted();
            }
            return drivingMode;
        }

        /**
         * Returns the current session's isNightModeOn result, or false when no session exists.
         */
        @Override
        public boolean isConnected() {
            boolean nightMode = false;
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
            } else {
                nightMode = session.isNightModeOn();
            }
            return nightMode;
        }

        /**
         * Returns the current session's isMicInputActive result, or false when no session exists.
         */
        @Override
        public boolean isAvailable() {
            boolean available = false;
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
            } else {
                available = session.isMicInputActive();
            }
            return available;
        }

        /**
         * Returns the current session's pixel format under the same keys that onPixelFormatChanged
         * sends; null with no session.
         */
        @Override
        public Bundle getConfig() {
            Log.d("[MirrorLinkServer]VncServerService", "DisplayMgrImpl::getClientPixelFormat()");
            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
                return null;
            }
            Bundle bundle = new Bundle();
            int bitsPerPixel = session.getBitsPerPixel();
            int depth = session.getPixelDepth();
            int redMax = session.getRedMax();
            int greenMax = session.getGreenMax();
            int blueMax = session.getBlueMax();
            bundle.putInt("BITS_PER_PIXEL", bitsPerPixel);
            bundle.putInt("DEPTH", depth);
            bundle.putInt("RED_MAX", redMax);
            bundle.putInt("GREEN_MAX", greenMax);
            bundle.putInt("BLUE_MAX", blueMax);
            return bundle;
        }

        /**
         * Returns 2 whenever HsmlServer matches version 1.2, regardless of sessions; otherwise it
         * returns 1 if any session exists and 0 if none does.
         */
        @Override
        public int getPort() {
            int connections = 0;

            if (HsmlServer.getInstance().matchesVersion(1, 2)) {
                connections = 2;
            } else if (sessionHandlers != null && sessionHandlers.size() != 0) {
                connections = 1;
            }
            Log.i("[MirrorLinkServer]VncServerService", "getRemoteDisplayConnections() returns " + connections);
            return connections;
        }

        /**
         * Returns a fixed bundle in which all four flags are false, whatever the session state.
         */
        @Override
        public Bundle getSettings() {
            Bundle settings = new Bundle();

            settings.putBoolean("AVAILABLE", false);
            settings.putBoolean("TOUCH_SUPPORT", false);
            settings.putBoolean("KNOB_SUPPORT", false);
            settings.putBoolean("DRIVE_MODE", false);
            return settings;
        }

        /**
         * Returns the current session's settings map as one REMOTE_EVENT and LOCAL_EVENT bundle
         * per entry. Returns null, not an empty list, when there is no session or the map is null
         * or empty.
         */
        @Override
        public List<Bundle> getSessions() {
            List<Bundle> eventMapList = null;
            Bundle bundle;
            HashMap<Integer, Integer> eventMappingTable;
            Iterator<Map.Entry<Integer, Integer>> itr;
            Map.Entry<Integer, Integer> entry;

            VncSessionHandler session = getCurrentSession();
            if (session == null) {
                Log.d("[MirrorLinkServer]VncServerService", "VncSessionhandler not found");
                return eventMapList;
            }

            eventMappingTable = session.getSettingsMap();
            if (eventMappingTable == null || eventMappingTable.size() == 0) {
                Log.d("[MirrorLinkServer]VncServerService", "Event Mapping Table is empty");
            } else {
                Log.i("[MirrorLinkServer]VncServerService", "Retrieving Event Mapping List");
                eventMapList = new ArrayList<Bundle>();

                itr = eventMappingTable.entrySet().iterator();

                while (itr.hasNext()) {
                    bundle = new Bundle();
                    entry = itr.next();
                    bundle.putInt("REMOTE_EVENT", entry.getKey());
                    bundle.putInt("LOCAL_EVENT", entry.getValue());

                    Log.i("[MirrorLinkServer]VncServerService", "Remote Event : " + bundle.getInt("REMOTE_EVENT"));
                    Log.i("[MirrorLinkServer]VncServerService", "Local Event : " + bundle.getInt("LOCAL_EVENT"));

                    eventMapList.add(bundle);
                }
            }

            return eventMapList;
        }

        /**
         * Binds a socket in the VNC port range. Returns null when bind reports false or either
         * exception is thrown. On MlsException the partly built socket is closed; a
         * SocketException leaves serverSocket null, so there is nothing to close.
         */
        private TcpServerSocket createServerSocket(String reserved) {
            TcpServerSocket serverSocket = null;

            try {
                serverSocket = new TcpServerSocket(PortRange.VNC, reserved);
                if (!serverSocket.bind()) {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    return null;
                }

                Log.d("[MirrorLinkServer]VncServerService", "Server Socket Created");

            } catch (SocketException e) {
                Log.d("[MirrorLinkServer]VncServerService", "Exception Handled");
                e.printStackTrace();
                return null;
            } catch (MlsException e) {
                Log.d("[MirrorLinkServer]VncServerService", "Exception Handled");
                if (serverSocket != null) {
                    serverSocket.close();
                }
                e.printStackTrace();
                return null;
            }

            return serverSocket;
        }

        private String buildServerUri(TcpServerSocket serverSocket) {
            String serverUri;

            try {
                serverUri = "VNC://" + serverSocket.getHostAddress() + ":" + serverSocket.getLocalPort();
            } catch (MlsException e) {
                e.printStackTrace();
                return null;
            }

            Log.d("[MirrorLinkServer]VncServerService", "Vnc Server URI : " + serverUri);

            return serverUri;
        }
    }

    /**
     * Handles message 200 from onSessionEnded. It terminates the session with that profile
     * id, joins it, and drops its session and socket entries. Once no sessions remain it reports
     * status 0. The service is held weakly, so a queued message does not keep a destroyed service
     * reachable.
     */
    public static class ServiceHandler extends Handler {
        /**
         * Weak, so a pending message does not keep the service reachable after it is destroyed.
         */
        private WeakReference<VncServerService> serviceRef;

        public ServiceHandler(VncServerService service) {
            serviceRef = new WeakReference<VncServerService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 200:
                Log.d("[MirrorLinkServer]VncServerService", "handleMessage() ++");
                Bundle msgData = msg.getData();
                VncSessionHandler msgHandler = null;
                VncServerService service = serviceRef.get();

                // A null lock means deinitService has already run and the maps are gone.
                if (service.lock == null) {
                    Log.d("[MirrorLinkServer]VncServerService", "Vnc Service deinitialized before handler is called");
                    return;
                }

                synchronized (service.lock) {
                    // A profile id that is already gone, for example removed by setOption first,
                    // only logs, but the empty-map check below still runs.
                    if ((msgHandler = service.sessionHandlers.get(msgData.getInt("PROFILE_ID"))) != null) {

                        msgHandler.terminateSession(msgData.getBoolean("SCENARIO"));
                        try {
                            msgHandler.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        service.sessionHandlers.remove(msgData.getInt("PROFILE_ID"));
                        service.serverSockets.remove(msgData.getInt("PROFILE_ID"));

                        if (service.statusCallback != null) {
                            try {
                                // The ended profile id is passed to onKeyEvent on the status
                                // callback.
                                service.statusCallback.onKeyEvent(msgData.getInt("PROFILE_ID"));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.d("[MirrorLinkServer]VncServerService", "No MirrorLink Client found connected with Profile ID : "
                                        + msgData.getInt("PROFILE_ID"));
                    }

                    // Reports status 0 whenever this message leaves no sessions, even if this id
                    // had already been removed.
                    if (service.sessionHandlers.size() == 0) {
                        service.notifyServerTerminated(0);
                    }
                }
                Log.d("[MirrorLinkServer]VncServerService", "handleMessage() --");

                break;

            // Only message 200 is handled; any other code is logged and dropped.
            default:
                Log.d("[MirrorLinkServer]VncServerService", "Message Ignored : " + msg.what);
                break;
            }
        }
    }
}
