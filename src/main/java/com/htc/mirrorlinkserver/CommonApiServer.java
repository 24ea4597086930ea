/*
 * Serves the Common API to client apps. CommonApiServiceImpl gives each calling package one
 * manager per area: connection, context, display, device status, event mapping, device info,
 * certification, data services and notification. These managers are kept in per-area tables keyed
 * by package name. Their queries read from a display controller, audio service, data-services
 * binder, certificate handler and session manager that are injected through setters, and many
 * return null, 0 or false until notifyMirrorLinkSessionChanged(true) has run. Events travel the
 * other way through blockingListener and the callback interfaces this class implements; those look
 * up the registered managers and call their listeners, some directly and some on a cached thread
 * pool. One stateLock guards the tables, the session flag and dispatch, and release() drops every
 * table so that later get*Manager calls return null.
 */
package com.htc.mirrorlinkserver;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.htc.mirrorlinkserver.audioservice.RtpAudioService;
import com.htc.mirrorlinkserver.audioservice.RtpManager;
import com.htc.mirrorlinkserver.cdbserver.CdbServerService;
import com.htc.mirrorlinkserver.certhandler.CertHandler;
import com.htc.mirrorlinkserver.model.AppEventListener;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.BundleCallback;
import com.htc.mirrorlinkserver.model.StateListener;
import com.htc.mirrorlinkserver.model.TextCallback;
import com.htc.mirrorlinkserver.model.VncCommonApiCallback;
import com.htc.mirrorlinkserver.model.VncServerInterface;
import com.htc.mirrorlinkserver.tmserver.NotiManager;
import com.htc.mirrorlinkserver.tmserver.TmServerManager;
import com.mirrorlink.android.commonapi.ICertificationListener;
import com.mirrorlink.android.commonapi.ICertificationManager;
import com.mirrorlink.android.commonapi.ICommonAPIService;
import com.mirrorlink.android.commonapi.IConnectionListener;
import com.mirrorlink.android.commonapi.IConnectionManager;
import com.mirrorlink.android.commonapi.IContextListener;
import com.mirrorlink.android.commonapi.IContextManager;
import com.mirrorlink.android.commonapi.IDataServicesListener;
import com.mirrorlink.android.commonapi.IDataServicesManager;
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

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jupnp.model.action.ActionException;

/**
 * Implementation of the CommonAPIService Service interface that provides the
 * managers for the different CommonAPI functionality.
 */
public class CommonApiServer implements TextCallback, AppEventListener,
        BundleCallback, StateListener {

    private static final String TAG = "[MirrorLinkServer]"
            + CommonApiServer.class.getSimpleName();
    /**
     * Each table maps a package name to the one manager of that kind issued to it. A repeated
     * get*Manager call reuses the entry and only swaps its listener, and unregister removes it.
     * Entries are added and removed under stateLock. release() sets every table to null, and the
     * null checks throughout treat that the same as having no registrations.
     */
    private Hashtable<String, DataServicesMgr> dataServicesMgrs = null;
    private Hashtable<String, ContextMgr> contextMgrs = null;
    private Hashtable<String, ConnectionMgr> connectionMgrs = null;
    private Hashtable<String, DeviceStatusMgr> deviceStatusMgrs = null;
    private Hashtable<String, DisplayMgr> displayMgrs = null;
    private Hashtable<String, EventMappingMgr> eventMappingMgrs = null;
    private Hashtable<String, CertificationMgr> certificationMgrs = null;
    private Hashtable<String, DeviceInfoMgr> deviceInfoMgrs = null;
    private Hashtable<String, NotificationMgr> notificationMgrs = null;
    /**
     * Registry of application sessions, queried by numeric id, by package name and for a status
     * value. release() sets it to null, and most callers check for that before using it.
     */
    private MirrorLinkApi applicationList = null;
    /**
     * Created once in the constructor and returned unchanged by getCommonApiService, so every
     * client binds to the same service stub.
     */
    private CommonApiServiceImpl commonApiService = null;
    /**
     * This field and the four after it are filled in after construction through the matching
     * setter and stay null until then. Several manager queries check these references for null and
     * fall back to null, 0, false or an empty bundle.
     */
    private VncServerInterface displayController = null;
    private RtpAudioService.LocalBinder audioService = null;
    private CdbServerService.CdbBinder cdbService = null;
    private CertHandler certHandler = null;
    private TmServerManager sessionManager = null;
    /**
     * External lock supplied through setSessionLock. In this class it is only ever taken with a
     * one-second tryLock while stateLock is already held, so the lock order is always stateLock
     * first, then sessionLock. A null value, before setting or after release(), makes the methods
     * that need it return early.
     */
    private ReentrantLock sessionLock = null;
    /**
     * Last session state passed to notifyMirrorLinkSessionChanged. Most display, device-status,
     * device-info, connection and context operations do nothing, or return an empty result, while
     * this is false.
     */
    private boolean mirrorLinkSessionEstablished = false;
    /**
     * Single monitor guarding the manager tables, the session flag and listener dispatch.
     * Synchronous listener calls run while it is held, so a slow remote listener delays every
     * other method that needs it.
     */
    private Object stateLock = null;
    /**
     * Used only as a size fallback when the display controller reports a zero width or height.
     */
    private Display defaultDisplay = null;
    /**
     * Last region list sent to the display controller for each package by
     * setFramebufferContextInformation. It is removed when a later call yields no usable
     * rectangles.
     */
    private Hashtable<String, List<AppRegion>> appRegionsByPackage = null;
    private Hashtable<String, Bundle> pendingBundles = null;
    /**
     * Asynchronous listener callbacks run on this pool's threads without holding stateLock. Each
     * task captures the listener reference at submission time, so a later unregister that clears
     * mgr.listener does not stop a task that is already queued.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Binder callback handed out by getBlockingListener. Each method either fans an event out to
     * every registered manager of one kind, or resolves an application id to its ContextMgr and
     * reports blocking to that app alone.
     */
    VncCommonApiCallback.Stub blockingListener = new VncCommonApiCallback.Stub() {

        // Calls onRemoteDisplayConnectionChanged(state) on every connection listener, each as a
        // separate pool task. The loop only submits tasks, so it does not wait on remote calls
        // while holding stateLock.
        @Override
        public void setState(final int state) {
            synchronized (stateLock) {
                if (connectionMgrs != null && !connectionMgrs.isEmpty()) {
                    for (ConnectionMgr mgr : connectionMgrs.values()) {
                        final IConnectionListener listener = mgr.listener;
                        if (null != listener) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onRemoteDisplayConnectionChanged(state);
                                    } catch (RemoteException e) {
                                        Log.i(TAG, "RemoteException occured on onRemoteDisplayConnectionChanged(): "
                                                + mgr.packageName);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    Log.i(TAG, "No third party applications registered for connection info manager");
                }
            }
        }

        // Packs the viewport into a bundle and sends it as a framebuffer block whose reason is
        // type. For example, setViewport(5, 2, 0, 0, 800, 480) yields onFramebufferBlocked(2,
        // {X=0, Y=0, WIDTH=800, HEIGHT=480}) for app 5, but only if that app's ContextMgr has
        // framebufferBlocked set.
        @Override
        public void setViewport(int appId, int type, int x, int y, int w, int h) {
            Bundle bundle = new Bundle();
            bundle.putInt("X", x);
            bundle.putInt("Y", y);
            bundle.putInt("WIDTH", w);
            bundle.putInt("HEIGHT", h);
            dispatchBlockingEvent(appId, type, bundle, true);
        }

        // Decides who deals with an audio block. When the app has not taken over the block, or has
        // taken over an unblock, the audio service's session for appId is released with the same
        // reason.
        @Override
        public void setDisplayOption(int appId, int blockingReason, boolean shouldAppHandle) {
            Log.d(TAG, "onAudioBlockingNotification, AppID : " + appId + ", Blocking Reason : "
                    + blockingReason + ", shouldAppHandle : " + shouldAppHandle);
            // A blocking reason of 0 means the audio is unblocked
            if (blockingReason == 0) {
                // The app is told about the unblock first, and the session is released after that
                // whatever the dispatch result was.
                dispatchUnblockingEvent(appId, false);
                audioService.releaseSession(appId, blockingReason);
            } else {
                // The && short-circuits, so no event is sent when shouldAppHandle is false. For
                // example, with reason 2 and shouldAppHandle true, an app whose ContextMgr has
                // audioBlocked false makes dispatchBlockingEvent return false, and
                // releaseSession(appId, 2) runs. If the app opted in and has a listener, the block
                // is queued to it and the session is kept.
                boolean shouldHandle = shouldAppHandle && dispatchBlockingEvent(appId, blockingReason, null, false);
                if (false == shouldHandle) {
                    audioService.releaseSession(appId, blockingReason);
                }
            }
        }

        // Passes the bundle to onDisplayConfigurationChanged on every display listener,
        // synchronously and under stateLock. A RemoteException from one listener is logged and the
        // loop goes on to the next.
        @Override
        public void notifyEvent(Bundle bundle) {
            Log.d(TAG, "onDisplayConfigurationChanged");
            synchronized (stateLock) {
                if (null != displayMgrs && !displayMgrs.isEmpty()) {
                    // Get the list of registered display managers
                    for (Enumeration<DisplayMgr> e = displayMgrs.elements(); e.hasMoreElements();) {
                        // Current display manager
                        DisplayMgr mgr = e.nextElement();
                        IDisplayListener listener = mgr.listener;
                        if (null != listener) {
                            try {

                                // Call the listener method
                                listener.onDisplayConfigurationChanged(bundle);
                            } catch (RemoteException e1) {

                                Log.d(TAG, "Couldn't connect with Common API");
                                e1.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Display Mgr is not present");
                }
            }
        }

        // Sends isRunning to every device-status listener as onNightModeChanged. The try sits
        // inside the loop, so one failed listener does not skip the rest.
        @Override
        public void setEnabled(boolean isRunning) {
            synchronized (stateLock) {
                if (null != deviceStatusMgrs && !deviceStatusMgrs.isEmpty()) {
                    // Get the list of registered status manager
                    for (Enumeration<DeviceStatusMgr> e = deviceStatusMgrs.elements(); e.hasMoreElements();) {
                        // Current status manager
                        DeviceStatusMgr mgr = e.nextElement();
                        try {
                            IDeviceStatusListener listener = mgr.listener;
                            if (null != listener) {
                                Log.i(TAG, "Night Mode Changed : "
                                        + isRunning);
                                // Call the listener method
                                listener.onNightModeChanged(isRunning);
                            }
                        } catch (RemoteException e1) {
                            Log.d(TAG, "Couldn't contact with Common API");
                            e1.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "Device Status Mgr is not present");
                }
            }
        }

        // Reports a framebuffer unblock (blockingState true) to the app with this id, subject to
        // the same ContextMgr checks as blocking.
        @Override
        public void onErrorCode(int appId) {
            dispatchUnblockingEvent(appId, true);
        }

        // Sends the bundle to every display listener as onPixelFormatChanged, synchronously under
        // stateLock.
        @Override
        public void notifyStatus(Bundle bundle) {
            Log.d(TAG, "onPixelFormatChanged");
            synchronized (stateLock) {
                if (null != displayMgrs && !displayMgrs.isEmpty()) {
                    // Get the list of registered display managers
                    for (Enumeration<DisplayMgr> e = displayMgrs.elements(); e.hasMoreElements();) {
                        // Current display manager
                        DisplayMgr mgr = e.nextElement();
                        IDisplayListener listener = mgr.listener;
                        if (null != listener) {
                            try {

                                // Call the listener method
                                listener.onPixelFormatChanged(bundle);
                            } catch (RemoteException e1) {

                                Log.d(TAG, "Couldn't connect with Common API");
                                e1.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Display Mgr is not present");
                }
            }
        }

        // Sends isReady to every device-status listener as onMicrophoneStatusChanged.
        @Override
        public void setConnected(boolean isReady) {
            synchronized (stateLock) {
                if (null != deviceStatusMgrs && !deviceStatusMgrs.isEmpty()) {
                    // Get the list of registered status manager
                    for (Enumeration<DeviceStatusMgr> e = deviceStatusMgrs.elements(); e.hasMoreElements();) {
                        // Current status manager
                        DeviceStatusMgr mgr = e.nextElement();

                        try {
                            IDeviceStatusListener listener = mgr.listener;
                            if (null != listener) {
                                // Call the listener method
                                listener.onMicrophoneStatusChanged(isReady);
                            }
                        } catch (RemoteException e1) {

                            Log.d(TAG, "Couldn't contact with Common API");
                            e1.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "Device Status Mgr is not present");
                }
            }
        }

        // Sends the bundle to every event-mapping listener as onEventConfigurationChanged.
        @Override
        public void notifyInfo(Bundle bundle) {
            Log.d(TAG, "onEventConfigurationChanged");
            synchronized (stateLock) {
                if (null != eventMappingMgrs && !eventMappingMgrs.isEmpty()) {

                    // Get the list of registered event mapping managers
                    for (Enumeration<EventMappingMgr> e = eventMappingMgrs.elements(); e.hasMoreElements();) {
                        // Current event mapping manager
                        EventMappingMgr mgr = e.nextElement();
                        IEventMappingListener listener = mgr.listener;
                        if (null != listener) {
                            try {

                                // Call the listener method
                                listener.onEventConfigurationChanged(bundle);
                            } catch (RemoteException e1) {

                                Log.d(TAG, "Couldn't connect with Common API");
                                e1.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "EventMappingMgr is not present");
                }
            }
        }

        // Sends isVisible to every device-status listener as onDriveModeChange.
        @Override
        public void setVisible(boolean isVisible) {
            synchronized (stateLock) {
                if (null != deviceStatusMgrs && !deviceStatusMgrs.isEmpty()) {
                    // Get the list of registered status manager
                    for (Enumeration<DeviceStatusMgr> e = deviceStatusMgrs.elements(); e.hasMoreElements();) {
                        // Current status manager
                        DeviceStatusMgr mgr = e.nextElement();
                        try {
                            IDeviceStatusListener listener = mgr.listener;
                            if (null != listener) {
                                Log.i(TAG, "Drive Mode changed " + isVisible);
                                // Call the listener method
                                listener.onDriveModeChange(isVisible);
                            }
                        } catch (RemoteException e1) {
                            Log.d(TAG, "Couldn't contact with Common API");
                            e1.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "Device Status Mgr is not present");
                }
            }
        }

        // Returns the framebufferBlocked flag of the app's ContextMgr. It returns false whenever
        // findContextMgr yields null, and that includes a sessionLock timeout.
        @Override
        public boolean isSupported(int appId) {
            boolean handleBlocking = false;
            synchronized (stateLock) {
                ContextMgr contextMgr = findContextMgr(appId);
                if (null == contextMgr) {
                    Log.i(TAG, "Context Mgr not found");
                } else {
                    handleBlocking = contextMgr.framebufferBlocked;
                }
            }
            return handleBlocking;
        }

        // Sends the bundle to every event-mapping listener as onEventMappingChanged.
        @Override
        public void notifyData(Bundle bundle) {
            Log.d(TAG, "onEventMappingChanged");
            synchronized (stateLock) {
                if (null != eventMappingMgrs && !eventMappingMgrs.isEmpty()) {

                    // Get the list of registered event mapping managers
                    for (Enumeration<EventMappingMgr> e = eventMappingMgrs.elements(); e.hasMoreElements();) {
                        // Current event mapping manager
                        EventMappingMgr mgr = e.nextElement();
                        IEventMappingListener listener = mgr.listener;

                        if (null != listener) {
                            try {

                                // Call the listener method
                                listener.onEventMappingChanged(bundle);
                            } catch (RemoteException e1) {

                                Log.d(TAG, "Couldn't connect with Common API");
                                e1.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "EventMapping Mgr is not present");
                }
            }
        }

        // Returns true in three cases, checked in order. The first two apply when an app exists
        // for appId: the string from getPackageNameAt(appId) is null or not "Foreground" (ignoring
        // case), or getVersion() is non-null and differs from the app's key. The third needs the
        // fixed driver package to be in the application list and accepted by certHandler,
        // getVersion() not equal to that package, and readRange on the driver's id returning
        // non-null. Every other path, including an ActionException, returns false. No lock is
        // taken here.
        @Override
        public boolean hasFeature(int appId) {
            Application blockedApp = applicationList.getSessionById(appId);
            String driverPackageName = applicationList.getVersion();

            if (null != blockedApp) {
                String blendingState = applicationList.getPackageNameAt(appId);

                // compareToIgnoreCase returns 0 only for an exact match ignoring case, so a value
                // such as "Background" or an empty string leads to the true return.
                if (null == blendingState || 0 != blendingState.compareToIgnoreCase("Foreground")) {
                    Log.i(TAG, "The blocked application (" + blockedApp.getKey() + ") is not in the foreground. " +
                            "So ignore the FBBlock.");
                    return true;
                }

                if (null != driverPackageName && !driverPackageName.equals(blockedApp.getKey())) {
                    Log.i(TAG, "The blocked application (" + blockedApp.getKey() + ") is not in the foreground. " +
                            "So ignore the FBBlock.");
                    return true;
                }
            }

            Application driver = applicationList.getSessionByName("com.htc.AutoMotive");

            // The driver must be registered in the application list and satisfy either certHandler
            // check. Otherwise the method skips straight to false.
            if (null != driver &&
                    (certHandler.isCccApp("com.htc.AutoMotive") || certHandler.isCertified("com.htc.AutoMotive"))) {
                try {
                    if (!"com.htc.AutoMotive".equals(driverPackageName)) {
                        // Only reached when getVersion() is not the driver package itself. Any
                        // non-null result from readRange is enough to return true; the content of
                        // the string is not examined.
                        String region = sessionManager.readRange(driver.getId(), 0);
                        if (null != region) {
                            return true;
                        }
                    }
                } catch (ActionException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    };

    /**
     * Creates an instance of CommonApiServer.
     * 
     * @param appList List of registered application.
     * @param context The context used to look up the default display.
     */
    public CommonApiServer(MirrorLinkApi appList, Context context) {
        // Every table is created here, so registrations work as soon as the object exists. They go
        // back to null only in release().
        dataServicesMgrs = new Hashtable<String, DataServicesMgr>();
        applicationList = appList;
        commonApiService = new CommonApiServiceImpl();
        contextMgrs = new Hashtable<String, ContextMgr>();
        connectionMgrs = new Hashtable<String, ConnectionMgr>();
        deviceStatusMgrs = new Hashtable<String, DeviceStatusMgr>();
        displayMgrs = new Hashtable<String, DisplayMgr>();
        eventMappingMgrs = new Hashtable<String, EventMappingMgr>();
        certificationMgrs = new Hashtable<String, CertificationMgr>();
        deviceInfoMgrs = new Hashtable<String, DeviceInfoMgr>();
        notificationMgrs = new Hashtable<String, NotificationMgr>();
        stateLock = new Object();
        // The window service result is cast to WindowManager directly. The default display is kept
        // for the size fallback in ContextMgr.
        defaultDisplay = ((WindowManager) context.
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        appRegionsByPackage = new Hashtable<String, List<AppRegion>>();
        pendingBundles = new Hashtable<String, Bundle>();
    }

    /**
     * Resolves an application id to the ContextMgr of its package. Callers in this class already
     * hold stateLock. It returns null if sessionLock or applicationList is unset, the context
     * table is empty, the lock is not acquired within one second, the id is unknown, or the
     * package has no context manager.
     */
    private ContextMgr findContextMgr(int appId) {
        ContextMgr contextMgr = null;

        if (null == sessionLock) {
            return null;
        }
        if (null == applicationList) {
            Log.i(TAG, "CB Instance is NULL");
            return null;
        }

        if (null == contextMgrs || contextMgrs.isEmpty()) {
            Log.i(TAG, "Context Mgr is empty");
            return null;

        } else {
            try {
                // A timeout or an interrupt is reported as "no manager", so callers drop the event
                // rather than wait indefinitely.
                if (!sessionLock.tryLock(1, TimeUnit.SECONDS)) {
                    Log.d(TAG, "Lock acquired failed");
                    return null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            // The session lock covers only the id lookup and is released before the table access,
            // which stateLock already protects.
            Application app = applicationList.getSessionById(appId);
            sessionLock.unlock();
            if (null == app) {
                Log.i(TAG, "App is null");
                return null;
            }
            // Tables are keyed by the package name given at registration, so this finds a manager
            // only when app.getKey() equals that name exactly.
            contextMgr = contextMgrs.get(app.getKey());
            if (null == contextMgr) {
                Log.i(TAG, "Context Mgr not found");
                return null;
            }
        }

        return contextMgr;
    }

    /**
     * Queues onFramebufferBlocked when blockingState is true, or onAudioBlocked when it is false,
     * for the app with appId. It returns true only when a task was submitted. Returning false
     * tells setDisplayOption that the app did not take over the block.
     */
    private boolean dispatchBlockingEvent(final int appId, final int blockingReason, final Bundle bundle,
            boolean blockingState) {
        synchronized (stateLock) {
            ContextMgr contextMgr = findContextMgr(appId);

            if (null == contextMgr) {
                Log.i(TAG, "Context Mgr not found");
                return false;
            }

            final IContextListener listener = contextMgr.listener;
            if (null == listener) {
                Log.i(TAG, "Listener is null");
                return false;
            }

            // An app is only sent block events of a kind it opted into through its ContextMgr
            // flags. For example, framebufferBlocked true and audioBlocked false means framebuffer
            // blocks are delivered and audio blocks return false.
            if (blockingState && contextMgr.framebufferBlocked == false) {
                Log.i(TAG, "Application doesn't handle FB blocking");
                return false;
            }

            if (blockingState == false && contextMgr.audioBlocked == false) {
                Log.i(TAG, "Application doesn't handle Audio blocking");
                return false;
            }

            if (blockingState) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFramebufferBlocked(blockingReason, bundle);
                        } catch (RemoteException e) {
                            Log.d(TAG, "CCC app not found");
                            e.printStackTrace();
                        }
                    }
                });

                Log.d(TAG, "FB blocked");
            } else {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onAudioBlocked(blockingReason);
                        } catch (RemoteException e) {
                            Log.d(TAG, "CCC app not found");
                            e.printStackTrace();
                        }
                    }
                });

                Log.i(TAG, "Audio blocked");
            }
        }
        return true;
    }

    /**
     * Unblocking counterpart of dispatchBlockingEvent, with the same opt-in checks. It calls the
     * listener synchronously while holding stateLock instead of using the pool, and a
     * RemoteException is logged and not rethrown.
     */
    private boolean dispatchUnblockingEvent(int appId, boolean blockingState) {
        synchronized (stateLock) {
            ContextMgr contextMgr = findContextMgr(appId);

            if (null == contextMgr) {
                Log.i(TAG, "Context Mgr not found");
                return false;
            }

            if (blockingState && contextMgr.framebufferBlocked == false) {
                Log.i(TAG, "Application doesn't handle FB unblocking");
                return false;
            }

            if (blockingState == false && contextMgr.audioBlocked == false) {
                Log.i(TAG, "Application doesn't handle Audio unblocking");
                return false;
            }

            IContextListener listener = contextMgr.listener;
            if (null == listener) {
                Log.i(TAG, "Listener is null");
                return false;
            }

            if (blockingState) {
                try {
                    listener.onFramebufferUnblocked();
                } catch (RemoteException e) {
                    Log.d(TAG, "Couldn't connect with Common API");
                    e.printStackTrace();
                }
                Log.d(TAG, "FB unblocked");
            } else {
                try {
                    listener.onAudioUnblocked();
                } catch (RemoteException e) {
                    Log.d(TAG, "Couldn't connect with Common API");
                    e.printStackTrace();
                }
                Log.d(TAG, "Audio unblocked");
            }

            return false;
        }
    }

    /**
     * Returns null after release(), when the table is gone, as well as for unregistered packages.
     */
    private DataServicesMgr findDataServicesMgr(String pkgName) {
        return dataServicesMgrs != null ? dataServicesMgrs.get(pkgName) : null;
    }

    /**
     * Returns the CommonAPIService implementation.
     * 
     * @return The ICommonAPIService instance.
     */
    public CommonApiServiceImpl getCommonApiService() {
        return commonApiService;
    }

    /**
     * Get the application region configuration.
     * 
     * @param packageName The application package name.
     * @return The application region configuration.
     */
    public List<AppRegion> getAppRegions(String packageName) {
        // Reads the cache without taking stateLock. It returns the stored list instance itself, or
        // null when the package has no cached regions or after release().
        return appRegionsByPackage != null ? appRegionsByPackage.get(packageName) : null;
    }

    @Override
    public void onStateChanged(final int actionId, int appId, final int value) {
        synchronized (stateLock) {
            if (notificationMgrs != null) {
                final Application app = applicationList.getSessionById(appId);
                if (app != null) {
                    final NotificationMgr notificationMgr = notificationMgrs.get(app.getKey());
                    if (notificationMgr != null) {
                        final INotificationListener listener = notificationMgr.listener;
                        if (listener != null) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onNotificationActionReceived(actionId, value);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the bundle to every connection listener as onAudioConnectionsChanged, synchronously
     * under stateLock. It iterates over a copy of the values, so removals from the table during
     * the loop do not disturb the iteration.
     */
    public void notifyAudioConnectionsChanged(Bundle input) {
        synchronized (stateLock) {
            if (connectionMgrs != null && !connectionMgrs.isEmpty()) {
                for (ConnectionMgr mgr : new ArrayList<ConnectionMgr>(
                        connectionMgrs.values())) {
                    final IConnectionListener listener = mgr.listener;
                    if (null != listener) {
                        try {
                            listener.onAudioConnectionsChanged(input);
                        } catch (RemoteException e) {
                            Log.i(TAG, "RemoteException occured on notifyAudioConnectionChanged(): "
                                    + mgr.packageName);
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.i(TAG, "No third party applications registered for connection info manager");
            }
        }
    }

    /**
     * The reference is replaced without taking stateLock. Passing null makes the display,
     * event-mapping, device-status and virtual-keyboard queries return null or false, because each
     * of them checks this field.
     */
    public void setDisplayController(VncServerInterface server) {
        displayController = server;
    }

    /**
     * With no audio service, getAudioConnections yields an empty bundle during a session and
     * setAudioContextInformation returns early.
     */
    public void setAudioService(RtpAudioService.LocalBinder service) {
        audioService = service;
    }

    /**
     * DataServicesMgr forwards requests only while this binder is non-null and a session is
     * established.
     */
    public void setCdbService(CdbServerService.CdbBinder service) {
        cdbService = service;
    }

    /**
     * With no handler, the certification queries return an empty bundle or null.
     */
    public void setCertHandler(CertHandler handler) {
        certHandler = handler;
    }

    /**
     * Source of the notification manager, the client-info bundle and the session version numbers.
     */
    public void setSessionManager(TmServerManager manager) {
        sessionManager = manager;
    }

    /**
     * Routes the result to the data-services listener of the destination package only. The call is
     * synchronous under stateLock, and it is dropped when the package has no manager or the
     * listener is null.
     */
    @Override
    public void notifyAppUpdate(String destination, int serviceId, int objectId, boolean success) {
        synchronized (stateLock) {
            DataServicesMgr dataMgr = findDataServicesMgr(destination);
            if (null != dataMgr && null != dataMgr.listener) {
                try {
                    dataMgr.listener.onSetDataObjectResponse(serviceId, objectId, success);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same routing as notifyAppUpdate, but the size and interval values are passed to
     * onSubscribeResponse.
     */
    @Override
    public void notifyAppUpdateSize(String destination, int serviceId, int objectId, boolean success, int size,
            int interval) {
        synchronized (stateLock) {
            DataServicesMgr dataMgr = findDataServicesMgr(destination);
            if (null != dataMgr && null != dataMgr.listener) {
                try {
                    dataMgr.listener.onSubscribeResponse(serviceId, objectId, success, size, interval);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same routing, delivering the update bundle through onGetDataObjectResponse.
     */
    @Override
    public void notifyAppUpdateExtras(String destination, int serviceId, int objectId, boolean success, Bundle update) {
        synchronized (stateLock) {
            DataServicesMgr dataMgr = findDataServicesMgr(destination);
            if (null != dataMgr && null != dataMgr.listener) {
                try {
                    dataMgr.listener.onGetDataObjectResponse(serviceId, objectId, success, update);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same routing by package, reporting through onRegisterForService whether registration for
     * serviceId succeeded.
     */
    @Override
    public void notifyAppState(String pkgName, int serviceId, boolean success) {
        synchronized (stateLock) {
            DataServicesMgr dataMgr = findDataServicesMgr(pkgName);
            if (null != dataMgr && null != dataMgr.listener) {
                try {
                    dataMgr.listener.onRegisterForService(serviceId, success);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asynchronously tells the named package's notification listener that notifications were
     * enabled or disabled. Other packages are not informed.
     */
    @Override
    public void onFlagChanged(String pkgName, final boolean enabled) {
        synchronized (stateLock) {
            if (notificationMgrs != null) {
                final NotificationMgr notificationMgr = notificationMgrs.get(pkgName);
                if (notificationMgr != null) {
                    final INotificationListener listener = notificationMgr.listener;
                    if (null != listener) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onNotificationEnabledChanged(enabled);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Broadcasts the list to every data-services listener, working from a snapshot of the table. A
     * null list sends nothing.
     */
    @Override
    public void notifyAppList(List<Bundle> list) {
        synchronized (stateLock) {
            if (null != list && null != dataServicesMgrs) {
                for (DataServicesMgr mgr : new ArrayList<DataServicesMgr>(dataServicesMgrs.values())) {
                    if (mgr.listener != null) {
                        try {
                            mgr.listener.onAvailableServicesChanged(list);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the session lock.
     * 
     * @param lock The session lock.
     */
    public void setSessionLock(ReentrantLock lock) {
        sessionLock = lock;
    }

    /**
     * Send the MirrorLink session status to registered listeners when it changes.
     * 
     * @param established Whether the MirrorLink session is established.
     */
    public void notifyMirrorLinkSessionChanged(final boolean established) {
        synchronized (stateLock) {
            if (mirrorLinkSessionEstablished != established) {
                mirrorLinkSessionEstablished = established;
                if (connectionMgrs != null && !connectionMgrs.isEmpty()) {
                    for (ConnectionMgr mgr : connectionMgrs.values()) {
                        final IConnectionListener listener = mgr.listener;
                        if (null != mgr.listener) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onMirrorLinkSessionChanged(established);
                                    } catch (RemoteException e) {
                                        Log.i(TAG, "RemoteException occurred on notifyMirrorSessionChanged(): "
                                                + mgr.packageName);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    Log.i(TAG, "No third party applications registered for connection info manager");
                }
            }
        }
    }

    /**
     * Get the Display Controller blocking listener.
     * 
     * @return The blocking listener.
     */
    public VncCommonApiCallback getBlockingListener() {
        // Returns the same stub instance on every call.
        return blockingListener;
    }

    /**
     * Sends the device-info bundle to every device-info listener synchronously, working from a
     * snapshot of the table.
     */
    @Override
    public void onBundleReceived(Bundle deviceInfo) {
        synchronized (stateLock) {
            if (null != deviceInfoMgrs && !deviceInfoMgrs.isEmpty()) {
                for (DeviceInfoMgr mgr : new ArrayList<DeviceInfoMgr>(deviceInfoMgrs.values())) {
                    final IDeviceInfoListener listener = mgr.listener;
                    if (null != listener) {
                        try {
                            listener.onDeviceInfoChanged(deviceInfo);
                        } catch (RemoteException e) {
                            Log.i(TAG, "RemoteException occured on onDeviceInfoChanged(): " + mgr.packageName);
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Log.i(TAG, "No third party applications registered for device info manager");
                return;
            }
        }
    }

    /**
     * Tells only the named package's certification listener that its certification status changed.
     */
    @Override
    public void onTextReceived(String pkgName) {
        synchronized (stateLock) {
            if (null != certificationMgrs) {
                CertificationMgr mgr = certificationMgrs.get(pkgName);
                if (null != mgr && null != mgr.listener) {
                    try {
                        mgr.listener.onCertificationStatusChanged();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Drops the application list and session lock first, so that context lookups and session-bound
     * calls return early, then clears and nulls every manager table. Later get*Manager calls
     * return null.
     */
    public void release() {
        synchronized (stateLock) {
            applicationList = null;
            sessionLock = null;

            if (dataServicesMgrs != null) {
                dataServicesMgrs.clear();
                dataServicesMgrs = null;
            }

            if (contextMgrs != null) {
                contextMgrs.clear();
                contextMgrs = null;
            }

            if (connectionMgrs != null) {
                connectionMgrs.clear();
                connectionMgrs = null;
            }

            if (deviceStatusMgrs != null) {
                deviceStatusMgrs.clear();
                deviceStatusMgrs = null;
            }

            if (displayMgrs != null) {
                displayMgrs.clear();
                displayMgrs = null;
            }

            if (eventMappingMgrs != null) {
                eventMappingMgrs.clear();
                eventMappingMgrs = null;
            }

            if (certificationMgrs != null) {
                certificationMgrs.clear();
                certificationMgrs = null;
            }

            if (deviceInfoMgrs != null) {
                deviceInfoMgrs.clear();
                deviceInfoMgrs = null;
            }

            if (notificationMgrs != null) {
                notificationMgrs.clear();
                notificationMgrs = null;
            }
        }

        // Called outside stateLock. Tasks already handed to the pool still run after shutdown.
        executor.shutdown();
    }

    /**
     * Sends the extras bundle asynchronously to every registered notification listener as
     * onNotificationConfigurationChanged.
     */
    @Override
    public void onExtrasChanged(final Bundle extras) {
        synchronized (stateLock) {
            if (notificationMgrs != null) {
                for (NotificationMgr notificationMgr : notificationMgrs.values()) {
                    if (notificationMgr != null) {
                        final INotificationListener listener = notificationMgr.listener;
                        if (null != listener) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onNotificationConfigurationChanged(extras);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Implements the INotificationManager AIDL interface.
     */
    private class NotificationMgr extends INotificationManager.Stub {

        /**
         * Package this manager was issued for. It is resolved to an application session on every
         * call.
         */
        private String packageName = null;
        private INotificationListener listener = null;

        public NotificationMgr(String pkgName, INotificationListener listener) {
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Follows the pattern shared by the methods below. Under stateLock it fetches the
         * notification manager from sessionManager and looks up this package's session, returning
         * a neutral result if either is missing. The actual call is then made after stateLock is
         * released.
         */
        @Override
        public boolean cancelNotification(int vncID) {
            Application app;
            NotiManager manager;
            synchronized (stateLock) {
                if (null != sessionManager) {
                    manager = sessionManager.getStatusManager();
                } else {
                    return false;
                }

                if (null != manager) {
                    app = applicationList.getSessionByName(packageName);
                } else {
                    return false;
                }
            }
            // app may be null when the package has no session; it is passed on as-is.
            return manager.cancelNotification(app, vncID);
        }

        /**
         * Returns an empty bundle, never null, when no session manager or configuration is
         * available.
         */
        @Override
        public Bundle getNotificationConfiguration() {
            Bundle config = new Bundle();
            synchronized (stateLock) {
                if (null != sessionManager) {
                    Bundle temp = sessionManager.getNotificationConfiguration();
                    if (null != temp) {
                        config = temp;
                    }
                }
            }
            return config;
        }

        /**
         * Returns false when sessionManager or its notification manager is missing.
         */
        @Override
        public boolean getNotificationEnabled() {
            boolean enabled = false;
            synchronized (stateLock) {
                if (null != sessionManager) {
                    NotiManager manager = sessionManager.getStatusManager();
                    if (null != manager) {
                        enabled = manager.isNotificationEnabled(applicationList.getSessionByName(packageName));
                    }
                }
            }
            return enabled;
        }

        /**
         * Returns 0 when no notification manager is reachable. Otherwise it returns whatever the
         * notification manager returns.
         */
        @Override
        public int sendClientNotification(String tickerText, String titleText, Uri uri, List<Bundle> packageNames) {
            Application app;
            NotiManager manager;
            synchronized (stateLock) {
                if (null != sessionManager) {
                    manager = sessionManager.getStatusManager();
                } else {
                    return 0;
                }

                if (null != manager) {
                    app = applicationList.getSessionByName(packageName);
                } else {
                    return 0;
                }
            }
            return manager.sendClientNotification(app, tickerText, titleText, uri, packageNames);
        }

        /**
         * Same lookup as sendClientNotification, with the same 0 fallback.
         */
        @Override
        public int sendVncNotification() {
            Application app;
            NotiManager manager;
            synchronized (stateLock) {
                if (null != sessionManager) {
                    manager = sessionManager.getStatusManager();
                } else {
                    return 0;
                }

                if (null != manager) {
                    app = applicationList.getSessionByName(packageName);
                } else {
                    return 0;
                }
            }
            return manager.sendVncNotification(app);
        }

        /**
         * Same lookup. It returns silently when no notification manager is reachable.
         */
        @Override
        public void setNotificationSupported(boolean enabled) {
            Application app;
            NotiManager manager;
            synchronized (stateLock) {
                if (null != sessionManager) {
                    manager = sessionManager.getStatusManager();
                } else {
                    return;
                }

                if (null != manager) {
                    app = applicationList.getSessionByName(packageName);
                } else {
                    return;
                }
            }
            manager.setNotificationSupported(app, enabled);
        }

        /**
         * The local sessionManager hides the outer field, which is why the outer one is reached
         * through CommonApiServer.this. Removal and listener clearing happen under stateLock.
         * Notifications are then marked unsupported for the app once the lock is released.
         */
        @Override
        public void unregister() {
            Application app = null;
            NotiManager sessionManager = null;
            if (null != notificationMgrs) {
                synchronized (stateLock) {
                    NotificationMgr mgr = notificationMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    } else {
                        return;
                    }

                    if (null != CommonApiServer.this.sessionManager) {
                        sessionManager = CommonApiServer.this.sessionManager.getStatusManager();
                    } else {
                        return;
                    }

                    if (null != sessionManager) {
                        app = applicationList.getSessionByName(packageName);
                    } else {
                        return;
                    }
                }
                sessionManager.setNotificationSupported(app, false);
            }
        }
    }

    /**
     * Implements the IEventMappingManager AIDL interface.
     */
    private class EventMappingMgr extends IEventMappingManager.Stub {

        /**
         * Package this manager was issued for; unregister uses it as the table key.
         */
        private String packageName = null;

        private IEventMappingListener listener = null;

        public EventMappingMgr(String pkgName, IEventMappingListener listener) {
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Returns the display controller's getInfo() bundle during an established session, and
         * null otherwise.
         */
        @Override
        public Bundle getEventConfiguration() throws RemoteException {
            Log.d(TAG, "getEventConfiguration");
            Bundle configInfo = null;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    configInfo = displayController.getInfo();
                }
            }
            return configInfo;
        }

        /**
         * Returns the display controller's getSessions() list during a session, and null
         * otherwise.
         */
        @Override
        public List<Bundle> getEventMappings() throws RemoteException {
            Log.d(TAG, "EventMappingMgrImpl:: getEventMappings");
            List<Bundle> eventMapInfo = null;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    eventMapInfo = displayController.getSessions();
                }
            }
            return eventMapInfo;
        }

        /**
         * Removes the event mapping manager.
         */
        @Override
        public void unregister() {
            Log.d(TAG, "EventMappingMgrImpl:: unregister");
            synchronized (stateLock) {
                if (null != eventMappingMgrs) {
                    // The removed instance's listener is cleared, so a stale binder to it no
                    // longer receives broadcasts. Tasks already queued with the old listener still
                    // run.
                    EventMappingMgr mgr = eventMappingMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the IDisplayManager AIDL interface.
     */
    private class DisplayMgr extends IDisplayManager.Stub {

        /**
         * Table key used by unregister.
         */
        private String packageName = null;

        private IDisplayListener listener = null;

        /**
         * Creates an instance of DisplayMgr with the given package name and
         * listener.
         */
        public DisplayMgr(String pkgName, IDisplayListener listener) {
            Log.d(TAG, "DisplayMgrImpl::DisplayMgrImpl()");
            Log.d(TAG, "PackageName: " + pkgName + " Listener: " + listener);
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Returns displayController.getConfig() during a session, and null otherwise.
         */
        @Override
        public Bundle getClientPixelFormat() throws RemoteException {
            Log.d(TAG, "getClientPixelFormat");
            Bundle clientConfig = null;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    clientConfig = displayController.getConfig();
                }
            }
            return clientConfig;
        }

        /**
         * Returns displayController.getStatus() during a session. ContextMgr reads its
         * SERVER_PIXEL_WIDTH and SERVER_PIXEL_HEIGHT for region sizing from the same call.
         */
        @Override
        public Bundle getDisplayConfiguration() throws RemoteException {
            Log.d(TAG, "getDisplayConfiguration");
            Bundle displayConfig = null;

            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    displayConfig = displayController.getStatus();
                }
            }
            return displayConfig;
        }

        /**
         * Removes the display manager.
         */
        @Override
        public void unregister() {
            Log.d(TAG, "DisplayMgrImpl::unregister");
            synchronized (stateLock) {
                if (null != displayMgrs) {
                    DisplayMgr mgr = displayMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the IDeviceStatusManager AIDL interface.
     */
    private class DeviceStatusMgr extends IDeviceStatusManager.Stub {

        /** Holds the registered application package name. */
        private String packageName = null;

        /** Holds the registered application status listener. */
        private IDeviceStatusListener listener = null;

        /**
         * Creates an instance of the DeviceStatusMgr for the given package
         * name and listener.
         */
        public DeviceStatusMgr(String pkgName, IDeviceStatusListener listener) {
            packageName = pkgName;
            this.listener = listener;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.IDeviceStatusManager#isInDriveMode()
         */
        @Override
        public boolean isInDriveMode() throws RemoteException {
            // Reports displayController.isRunning(), or false when there is no session or
            // controller.
            boolean isRunning = false;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    isRunning = displayController.isRunning();
                }
            }
            return isRunning;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.IDeviceStatusManager#isInNightMode()
         */
        @Override
        public boolean isInNightMode() throws RemoteException {
            // Reports displayController.isConnected(), with the same false fallback.
            boolean isConnected = false;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    isConnected = displayController.isConnected();
                }
            }
            return isConnected;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.IDeviceStatusManager#isMicrophoneOn()
         */
        @Override
        public boolean isMicrophoneOn() throws RemoteException {
            // Reports displayController.isAvailable(), with the same false fallback.
            boolean isConnected = false;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    isConnected = displayController.isAvailable();
                }
            }
            return isConnected;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.IDeviceStatusManager#setMicrophoneOpen(boolean, boolean)
         */
        @Override
        public boolean setMicrophoneOpen(boolean txEnable, boolean txMode) throws RemoteException {
            // Passes both flags to displayController.configure and returns its result, or false
            // when there is no session.
            Log.d(TAG, "setMicrophoneOpen ++ ");
            boolean result = false;

            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    Log.d(TAG, "Setting microphone status, micInput :  " + txEnable + " voiceInput : " + txMode);
                    result = displayController.configure(txEnable, txMode);
                }
            }
            return result;
        }

        /**
         * Removes the device status manager.
         */
        @Override
        public void unregister() {
            synchronized (stateLock) {
                if (null != deviceStatusMgrs) {
                    DeviceStatusMgr mgr = deviceStatusMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the ICertificationManager AIDL interface.
     */
    private class CertificationMgr extends ICertificationManager.Stub {

        /**
         * The certification lookups use this registered package, not a package chosen by the
         * caller.
         */
        private String packageName = null;
        private ICertificationListener listener = null;

        public CertificationMgr(String pkgName, ICertificationListener listener) {
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Asks certHandler for entity information about this manager's own package under the given
         * key. It returns an empty bundle when the handler or the result is missing.
         */
        @Override
        public Bundle getApplicationCertificationInformation(String key) {
            Bundle bundle = new Bundle();

            synchronized (stateLock) {
                if (null != certHandler) {
                    Bundle temp = certHandler.getEntityCertInfo(packageName,
                            key);
                    if (null != temp) {
                        bundle = temp;
                    }
                }
            }

            return bundle;
        }

        /**
         * Returns an empty bundle when there is no handler or no status for the package, so
         * callers never get null.
         */
        @Override
        public Bundle getApplicationCertificationStatus() {
            Bundle bundle = new Bundle();

            synchronized (stateLock) {
                if (null == certHandler) {
                    Log.i(TAG, "No CertHandler instance");
                    return bundle;
                }
                Bundle temp = certHandler.getApplicationCertificationStatus(packageName);
                if (null != temp) {
                    bundle = temp;
                } else {
                    Log.i(TAG, "No Cert Info");
                }
            }

            return bundle;
        }

        /**
         * Returns null when no handler is set. Otherwise it returns the handler's string for this
         * package.
         */
        @Override
        public String getApplicationCertifyingEntities() {
            synchronized (stateLock) {
                if (null != certHandler) {
                    return certHandler.getCertifyingEntities(packageName);
                }
            }
            return null;
        }

        /**
         * Removes the certification manager.
         */
        @Override
        public void unregister() {
            synchronized (stateLock) {
                if (null != certificationMgrs) {
                    CertificationMgr mgr = certificationMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the IDeviceInfoManager AIDL interface.
     */
    private class DeviceInfoMgr extends IDeviceInfoManager.Stub {

        /**
         * Table key used by unregister.
         */
        private String packageName = null;

        private IDeviceInfoListener listener = null;

        /**
         * Creates an instance of DeviceInfoMgr with the given package
         * name and listener.
         * 
         * @param pkgName The package name.
         * @param listener The device info listener.
         */
        public DeviceInfoMgr(String pkgName, IDeviceInfoListener listener) {
            Log.d(TAG, "DeviceInfoMgrImpl");
            Log.d(TAG, "PkgName: " + pkgName + " Listener: " + listener);
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Returns sessionManager's client-info bundle during a session, and null otherwise.
         */
        @Override
        public Bundle getMirrorLinkClientInformation() {
            Bundle bundle = null;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != sessionManager) {
                    bundle = sessionManager.getClientInfoBundle();
                }
            }

            return bundle;
        }

        /**
         * Returns 0 outside a session or without a session manager, so 0 also means "unknown".
         */
        @Override
        public int getMirrorLinkSessionVersionMajor() {
            int mVersion = 0;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != sessionManager) {
                    mVersion = sessionManager.getVersionMajor();
                }
            }
            return mVersion;
        }

        /**
         * Same 0 fallback as the major version.
         */
        @Override
        public int getMirrorLinkSessionVersionMinor() {
            int mVersion = 0;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != sessionManager) {
                    mVersion = sessionManager.getVersionMinor();
                }
            }
            return mVersion;
        }

        /**
         * Returns displayController.getSettings() during a session, and null otherwise.
         */
        @Override
        public Bundle getServerVirtualKeyboardSupport() throws RemoteException {
            Bundle bundle = null;
            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished && null != displayController) {
                    bundle = displayController.getSettings();
                }
            }
            return bundle;
        }

        /**
         * Removes the device info manager.
         */
        @Override
        public void unregister() {
            synchronized (stateLock) {
                if (null != deviceInfoMgrs) {
                    DeviceInfoMgr mgr = deviceInfoMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the IConnectionManager AIDL interface.
     */
    private class ConnectionMgr extends IConnectionManager.Stub {

        /**
         * Table key used by unregister and in the log messages of the dispatch loops.
         */
        private String packageName = null;

        private IConnectionListener listener = null;

        /**
         * Creates an instance of ConnectionMgr with the given package name
         * and listener.
         */
        public ConnectionMgr(String pkgName, IConnectionListener listener) {
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Copies the four stream states and the payload-type string from the audio service's
         * StreamStatus into fixed keys. With no audio service the bundle is returned empty.
         * Callers hold stateLock.
         */
        private Bundle buildAudioConnectionsBundle() {
            Bundle bundle = new Bundle();

            if (null != audioService) {
                RtpManager.StreamStatus status = audioService.getSessionInfo();
                bundle.putInt("MEDIA_AUDIO_OUT", status.serverState);
                bundle.putInt("MEDIA_AUDIO_IN", status.localState);
                bundle.putInt("VOICE_CONTROL", status.clientState);
                bundle.putInt("PHONE_AUDIO", status.remoteState);
                bundle.putString("PAYLOAD_TYPES", status.payloadType);
            }

            return bundle;
        }

        /**
         * Returns null outside a session, and an empty bundle during a session without an audio
         * service.
         */
        @Override
        public Bundle getAudioConnections() {
            Log.i(TAG, "getAudioConnections called");
            Bundle bundle = null;

            synchronized (stateLock) {
                if (mirrorLinkSessionEstablished) {
                    bundle = buildAudioConnectionsBundle();
                }
            }

            return bundle;
        }

        /**
         * Returns applicationList.getStatus(), read while holding sessionLock. It returns 0 when
         * there is no list, no session, no lock, or the lock is not acquired within one second.
         */
        @Override
        public int getRemoteDisplayConnections() {
            int conn = 0;
            synchronized (stateLock) {
                if (null == applicationList || !mirrorLinkSessionEstablished) {
                    return conn;
                }

                if (null == sessionLock) {
                    return conn;
                }
                try {
                    if (!sessionLock.tryLock(1, TimeUnit.SECONDS)) {
                        Log.d(TAG, "Lock acquired failed");
                        return conn;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return conn;
                }
                conn = applicationList.getStatus();
                sessionLock.unlock();
            }

            return conn;
        }

        /**
         * Reads the flag under stateLock, so the value is consistent with the latest
         * notifyMirrorLinkSessionChanged.
         */
        @Override
        public boolean isMirrorLinkSessionEstablished() {
            boolean established = false;
            synchronized (stateLock) {
                established = mirrorLinkSessionEstablished;
            }

            return established;
        }

        /**
         * Removes the connection Manager.
         */
        @Override
        public void unregister() {

            Log.i(TAG, "ConnectionMgrImpl::unregister()..." + packageName);
            synchronized (stateLock) {
                if (null != connectionMgrs) {
                    ConnectionMgr mgr = connectionMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the IContextManager AIDL interface.
     */
    private class ContextMgr extends IContextManager.Stub {

        private String packageName = null;

        /**
         * Receives block and unblock events; dispatchBlockingEvent and dispatchUnblockingEvent
         * both require it to be non-null.
         */
        private IContextListener listener = null;

        /** Whether the application handles framebuffer blocking itself. */
        private boolean framebufferBlocked = false;

        /** Whether the application handles audio blocking itself. */
        private boolean audioBlocked = false;

        /**
         * Creates an instance of ContextMgr with the given package name and
         * listener.
         */
        public ContextMgr(String pkgName, IContextListener listener) {
            Log.i(TAG, "ContextMgrImpl()");
            Log.i(TAG, "PkgName: " + pkgName + " Listener: " + listener);
            packageName = pkgName;
            this.listener = listener;
        }

        /**
         * Sends a single region covering the whole screen for app. Callers ensure
         * displayController is non-null. The size comes from the controller's status bundle; if
         * either dimension is 0 or the bundle is null, it comes from the default display's real
         * size. For example, a missing status on a 1080x1920 device gives the rectangle (0, 0,
         * 1080, 1920).
         */
        private void sendApplicationRegion(final Application app) {
            try {
                int width = 0;
                int height = 0;
                Bundle status = displayController.getStatus();
                if (null != status) {
                    width = status.getInt("SERVER_PIXEL_WIDTH");
                    height = status.getInt("SERVER_PIXEL_HEIGHT");
                }
                if (0 == width || 0 == height) {
                    Point size = new Point();
                    defaultDisplay.getRealSize(size);
                    width = size.x;
                    height = size.y;
                }

                int config = 0;
                int info = 0;
                if (null != app.getConfig()) {
                    config = app.getConfig().getStatus();
                }
                if (null != app.getInfo()) {
                    info = app.getInfo().getLevel();
                }

                // The second and third arguments carry the config timestamp and the info timeout,
                // cast to int, or 0 when absent. The per-rectangle path puts the application and
                // content categories in these same slots.
                AppRegion appRegion = new AppRegion(
                        app.getId(),
                        null != app.getConfig() ? (int) app.getConfig().getTimestamp() : 0,
                        null != app.getInfo() ? (int) app.getInfo().getTimeout() : 0,
                        config,
                        info);
                appRegion.setRect(0, 0, width, height);

                List<AppRegion> appRegions = new ArrayList<AppRegion>();
                appRegions.add(appRegion);
                displayController.updateRegions(appRegions, false);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A remote failure releases the whole application list and drops the display
                // controller, so later display queries return null until a new controller is set.
                applicationList.release();
                displayController = null;
            }
        }

        /**
         * Records whether the app handles audio blocking and sends the app's channel map to the
         * audio service. It does nothing unless a session is established, the lock and package are
         * known, and an audio service exists. Because of that, audioBlocked stays unchanged when
         * any of these checks fails.
         */
        @Override
        public void setAudioContextInformation(boolean structure, int[] channels, boolean blocked) {
            synchronized (stateLock) {
                Application app = null;
                if (null == applicationList || !mirrorLinkSessionEstablished) {
                    return;
                }

                if (null == sessionLock) {
                    return;
                }

                if (null == (app = applicationList.getSessionByName(packageName))) {
                    Log.d(TAG, "app is not in ApplicationList");
                    return;
                }
                if (null == audioService) {
                    Log.i(TAG, "Audio Service is null");
                    return;
                }
                int id = app.getId();
                audioBlocked = blocked;
                Log.d(TAG, "setAudioContextInformation, AppId = " + id
                        + ", AudioContent = " + structure
                        + ", HandleBlocking = " + blocked);

                if (null != channels) {
                    Log.i(TAG, "Audio Categories Size: " + channels.length);
                } else {
                    Log.i(TAG, "Audio Categories is null");
                }
                // The fallback below reads applicationList, so it and setChannelMap run under the
                // session lock, waiting at most one second.
                try {
                    if (!sessionLock.tryLock(1, TimeUnit.SECONDS)) {
                        Log.d(TAG, "Lock acquired failed");
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }

                // Fall back to the registered categories, then to a single default category
                if (null == channels || 0 == channels.length) {
                    // A null or empty array is replaced by the package's registered ports. If that
                    // is also empty, a one-element array {0} is used, so setChannelMap never
                    // receives an empty map.
                    channels = applicationList.getPorts(packageName);
                    if (null == channels || 0 == channels.length) {
                        int[] ports = new int[1];
                        ports[0] = 0;
                        channels = ports;
                    }
                }
                audioService.setChannelMap(structure, id, channels);
                sessionLock.unlock();
            }
        }

        /**
         * Records whether the app handles framebuffer blocking, then turns its reported rectangles
         * into AppRegions for the display controller. The list is padded with a full-screen region
         * when the rectangles do not cover the screen. If no rectangle qualifies, a single
         * full-screen region is sent instead.
         */
        @Override
        public void setFramebufferContextInformation(List<Bundle> details, boolean blockingSupport)
                throws RemoteException {
            Log.i(TAG, "Context Info Updated");
            synchronized (stateLock) {
                boolean locked = false;
                // The flag is stored before any check, so it takes effect for
                // dispatchBlockingEvent even when no session exists yet.
                framebufferBlocked = blockingSupport;
                if (null == applicationList || !mirrorLinkSessionEstablished) {
                    return;
                }

                if (null == sessionLock) {
                    return;
                }
                try {
                    locked = sessionLock.tryLock(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!locked) {
                    Log.d(TAG, "Lock acquired failed");
                    return;
                }

                // A package with no session releases the lock and returns without touching the
                // controller or the cache.
                Application app = applicationList.getSessionByName(packageName);
                if (null == app) {
                    sessionLock.unlock();
                    return;
                }
                int config = 0;
                int info = 0;
                if (null != app.getConfig()) {
                    config = app.getConfig().getStatus();
                }
                if (null != app.getInfo()) {
                    info = app.getInfo().getLevel();
                }

                // When there is no controller or no details list, nothing is sent, but the lock is
                // still released at the end.
                if (null != displayController && null != details) {
                    int content = 0;
                    int application = 0;
                    int x = 0;
                    int y = 0;
                    int w = 0;
                    int h = 0;
                    Bundle region;
                    Bundle data;
                    List<AppRegion> displayRegion = new ArrayList<AppRegion>();
                    Iterator<Bundle> entries = details.iterator();
                    List<Bundle> avaliableClusters = new ArrayList<Bundle>();
                    Region active = new Region();
                    while (entries.hasNext()) {
                        if (null != (data = entries.next())) {
                            content = data.getInt("CONTENT_CATEGORY");
                            application = data.getInt("APPLICATION_CATEGORY");
                            Log.d(TAG, "Content Category: " + content);
                            Log.d(TAG, "Application Category: "
                                    + application);
                            // Entries without a RECT bundle or with application category 0 are
                            // skipped entirely and do not count toward screen coverage.
                            if (null != (region = data.getBundle("RECT"))
                                    && 0 != application) {
                                data = new Bundle();
                                data.putInt("CONTENT_CATEGORY", content);
                                data.putInt("APPLICATION_CATEGORY",
                                        application);
                                data.putBundle("RECT", region);
                                data.putBoolean("HANDLE_BLOCKING",
                                        blockingSupport);
                                avaliableClusters.add(data);
                                x = region.getInt("X");
                                y = region.getInt("Y");
                                w = region.getInt("WIDTH");
                                h = region.getInt("HEIGHT");

                                Log.d(TAG, "Rect :");
                                Log.i(TAG, "X : " + x + " Y: " + y);
                                Log.i(TAG, "W : " + w + " H : " + h);
                                AppRegion appRegion = new AppRegion(
                                        app.getId(),
                                        application,
                                        content,
                                        config,
                                        info);
                                appRegion.setRect(x, y, w, h);
                                displayRegion.add(appRegion);
                                // Rect takes right and bottom edges, so width and height are added
                                // to the origin. For example, X=0, Y=240, WIDTH=800, HEIGHT=240
                                // becomes Rect(0, 240, 800, 480).
                                active.union(new Rect(x, y, x + w, y + h));
                            }
                        }
                    }

                    // The screen size is found the same way as in sendApplicationRegion: the
                    // controller's status first, then the device's real size.
                    if (displayRegion.size() > 0) {
                        int width = 0;
                        int height = 0;
                        Bundle status = displayController.getStatus();
                        if (null != status) {
                            width = status.getInt("SERVER_PIXEL_WIDTH");
                            height = status.getInt("SERVER_PIXEL_HEIGHT");
                        }

                        if (0 == width || 0 == height) {
                            Point size = new Point();
                            defaultDisplay.getRealSize(size);
                            width = size.x;
                            height = size.y;
                        }

                        // Region.quickContains is true only when the union is a single rectangle
                        // that encloses the desktop. For example, two adjacent 800x240 strips on
                        // an 800x480 screen merge into one rectangle and need no padding, but a
                        // lone 400x480 region does.
                        Rect desktop = new Rect(0, 0, width, height);

                        // Cover the part of the screen not reported by the application
                        if (false == active.quickContains(desktop)) {
                            AppRegion appRegion = new AppRegion(
                                    app.getId(),
                                    null != app.getConfig() ? (int) app.getConfig().getTimestamp() : 0,
                                    null != app.getInfo() ? (int) app.getInfo().getTimeout() : 0,
                                    config,
                                    info);

                            appRegion.setRect(desktop.left, desktop.top, desktop.width(), desktop.height());
                            // The full-screen region is inserted before the last reported region,
                            // not at the end. With one reported region it goes to index 0, and
                            // with three it goes to index 2.
                            displayRegion.add(displayRegion.size() - 1, appRegion);
                        }

                        try {
                            displayController.updateRegions(displayRegion, blockingSupport);
                            // The cache is updated only after the controller accepts the list, so
                            // getAppRegions reflects what was actually sent.
                            appRegionsByPackage.put(packageName, displayRegion);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            applicationList.release();
                            displayController = null;
                        }
                    } else {
                        // With no usable rectangles, the cache entry is dropped and the whole
                        // screen is sent as one region.
                        appRegionsByPackage.remove(packageName);
                        sendApplicationRegion(app);
                    }
                }

                if (locked) {
                    sessionLock.unlock();
                }
            }
        }

        /**
         * Removes the context Manager.
         */
        @Override
        public void unregister() {
            Log.i(TAG, "ContextMgrImpl::unregister()..." + packageName);

            synchronized (stateLock) {
                if (null != contextMgrs) {
                    // Clearing the listener makes later block and unblock dispatches to a stale
                    // reference return false.
                    ContextMgr mgr = contextMgrs.remove(packageName);
                    if (null != mgr) {
                        mgr.listener = null;
                    }
                }
            }
        }
    }

    /**
     * Implements the IDataServicesManager AIDL interface.
     */
    private class DataServicesMgr extends IDataServicesManager.Stub {

        private IDataServicesListener listener = null;

        /**
         * The registered package, which is passed to every call into the data-services binder.
         */
        private String packageName = null;

        public DataServicesMgr(String pkgName, IDataServicesListener listener) {
            this.listener = listener;
            packageName = pkgName;
        }

        /**
         * True only while a session is established and the data-services binder is set. Every
         * forwarding method below becomes a silent no-op otherwise.
         */
        private boolean isSessionReady() {
            boolean ready = false;
            if (!mirrorLinkSessionEstablished) {
                Log.d(TAG, "No MirorrLink session");
            } else {
                if (null == cdbService) {
                    Log.d(TAG, "The CDB service is not bound.");
                } else {
                    ready = true;
                }
            }
            return ready;
        }

        /**
         * Returns an empty list, never null, when the session is not ready or the binder returns
         * null.
         */
        @Override
        public List<Bundle> getAvailableServices() {
            Log.d(TAG, "getAvailableServices");
            List<Bundle> services = new ArrayList<Bundle>();
            if (isSessionReady()) {
                services = cdbService.getSupportedServices(packageName);
                if (null == services) {
                    services = new ArrayList<Bundle>();
                }
            }
            return services;
        }

        /**
         * Nothing is returned here. In this class, the only paths that call back into this
         * package's listener are notifyAppUpdate, notifyAppUpdateSize, notifyAppUpdateExtras,
         * notifyAppState and notifyAppList.
         */
        @Override
        public void getObject(int id, int obj) {
            Log.d(TAG, "getObject");
            if (isSessionReady()) {
                cdbService.getDataServiceObject(packageName, id, obj);
            }
        }

        /**
         * Forwards the three values unchanged, with this package as the owner. The call is dropped
         * when the session is not ready.
         */
        @Override
        public void registerToService(int id, int seq, int object) {
            Log.d(TAG, "registerToService, " + id + ", " + seq + ", " + object);
            if (isSessionReady()) {
                cdbService.registerDataService(packageName, id, seq, object);
            }
        }

        /**
         * Forwards the update bundle; the outcome is reported later through notifyAppUpdate, if at
         * all.
         */
        @Override
        public void setObject(int id, int seq, Bundle update) {
            Log.d(TAG, "setObject");
            if (isSessionReady()) {
                cdbService.setDataServiceObject(packageName, id, seq, update);
            }
        }

        /**
         * Forwarded only while ready. notifyAppUpdateSize delivers onSubscribeResponse to this
         * package.
         */
        @Override
        public void subscribeObject(int id, int obj) {
            Log.d(TAG, "subscribeObject");
            if (isSessionReady()) {
                cdbService.subscribeDataServiceObject(packageName, id, obj);
            }
        }

        @Override
        public void unregister() {
            Log.d(TAG, "unregister");
            synchronized (stateLock) {
                if (null == dataServicesMgrs) {
                    return;
                }
                // The table entry is removed under stateLock. The binder is then told to remove
                // the package outside the lock, and only if the session is ready. After release()
                // the method returns before reaching the binder.
                DataServicesMgr mgr = dataServicesMgrs.remove(packageName);
                if (null != mgr) {
                    mgr.listener = null;
                }
            }

            if (isSessionReady()) {
                cdbService.removeDataService(packageName);
            }

        }

        /**
         * Dropped without an error when the session is not ready.
         */
        @Override
        public void unregisterFromService(int id) {
            Log.d(TAG, "unregisterFromService");
            if (isSessionReady()) {
                cdbService.unregisterDataService(packageName, id);
            }
        }

        /**
         * Same readiness rule as subscribeObject.
         */
        @Override
        public void unsubscribeObject(int id, int obj) {
            Log.d(TAG, "unsubscribeObject");
            if (isSessionReady()) {
                cdbService.unsubscribeDataServiceObject(packageName, id, obj);
            }
        }
    }

    /**
     * Implements the CommonAPIService Service interface.
     */
    private class CommonApiServiceImpl extends ICommonAPIService.Stub {

        /**
         * Creates an instance of CommonApiServiceImpl.
         */
        public CommonApiServiceImpl() {
            Log.i(TAG, "CommonApiServiceImpl()");
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.ICommonAPIService#applicationStarted(java.lang.String, int)
         */
        @Override
        public void applicationStarted(String pkgName, int apiLevel) {
            // Only logs; no state changes.
            Log.i(TAG, "CommonApiServiceImpl::applicationStarted()");
            Log.i(TAG, "PkgName: " + pkgName + " ApiLevel: " + apiLevel);
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.ICommonAPIService#applicationStopping(java.lang.String)
         */
        @Override
        public void applicationStopping(String packageName) throws RemoteException {
            // Returns without effect unless the application list exists and a session is
            // established. Otherwise it passes the package to applicationList.registerPackage.
            Log.i(TAG, "CommonApiServiceImpl::applicationStopping(" + packageName + ")");
            synchronized (stateLock) {
                if (null == applicationList || !mirrorLinkSessionEstablished) {
                    return;
                }
                applicationList.registerPackage(packageName);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.ICommonAPIService#getCertificationManager(java.lang.String,
         * com.mirrorlink.android.commonapi.ICertificationListener)
         */
        @Override
        public ICertificationManager getCertificationManager(String packageName, ICertificationListener listener)
                throws RemoteException {
            // A null package name is reported to the client as a RemoteException. After release()
            // the method returns null, because the table is gone. The listener registered here
            // receives onCertificationStatusChanged through onTextReceived.
            if (null == packageName) {
                throw new RemoteException("getCertificationManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getCertificationManager() from "
                    + packageName);

            CertificationMgr mgr = null;
            synchronized (stateLock) {
                if (null != certificationMgrs) {
                    if (certificationMgrs.containsKey(packageName)) {
                        mgr = certificationMgrs.get(packageName);
                        mgr.listener = listener;
                    } else {
                        mgr = new CertificationMgr(packageName, listener);
                        certificationMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.ICommonAPIService#getCommonAPIServiceApiLevel()
         */
        @Override
        public int getCommonAPIServiceApiLevel() {
            Log.i(TAG, "CommonApiServiceImpl::getCommonAPIServiceApiLevel()");
            // Fixed level reported to every client.
            return 1;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.ICommonAPIService#getConnectionManager(java.lang.String,
         * com.mirrorlink.android.commonapi.IConnectionListener)
         */
        @Override
        public IConnectionManager getConnectionManager(String packageName, IConnectionListener listener)
                throws RemoteException {
            // Listeners registered here receive session changes, remote display connection changes
            // and audio connection changes. A second call from the same package replaces the
            // listener and returns the same manager.
            if (null == packageName) {
                throw new RemoteException("getConnectionManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getConnectionManager() from "
                    + packageName);
            ConnectionMgr mgr = null;
            synchronized (stateLock) {
                if (null != connectionMgrs) {
                    if (connectionMgrs.containsKey(packageName)) {
                        mgr = connectionMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new ConnectionMgr(packageName, listener);
                        connectionMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        @Override
        public IContextManager getContextManager(String packageName, IContextListener listener)
                throws RemoteException {
            // The context listener receives framebuffer and audio block and unblock events. Those
            // are routed by application id, which findContextMgr maps back to this package name.
            if (null == packageName) {
                throw new RemoteException("getContextManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getContextManager() from "
                    + packageName);

            ContextMgr mgr = null;
            synchronized (stateLock) {
                if (null != contextMgrs) {
                    if (contextMgrs.containsKey(packageName)) {
                        mgr = contextMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new ContextMgr(packageName, listener);
                        contextMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        /*
         * (non-Javadoc)
         * @see com.mirrorlink.android.commonapi.ICommonAPIService#getDataServicesManager(java.lang.String,
         * com.mirrorlink.android.commonapi.IDataServicesListener)
         */
        @Override
        public IDataServicesManager getDataServicesManager(String packageName, IDataServicesListener listener)
                throws RemoteException {
            // The data-services listener receives the per-package responses and the
            // available-services broadcast. Re-registering keeps the same manager and swaps only
            // the listener.
            if (null == packageName) {
                throw new RemoteException("getDataServicesManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getDataServicesManager() from " +
                    packageName);
            DataServicesMgr mgr = null;
            synchronized (stateLock) {
                if (null != dataServicesMgrs) {
                    if (dataServicesMgrs.containsKey(packageName)) {
                        mgr = dataServicesMgrs.get(packageName);
                        mgr.listener = listener;
                    } else {
                        mgr = new DataServicesMgr(packageName, listener);
                        dataServicesMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        /**
         * Returns the device info manager for the given package, reusing an
         * existing instance if one is registered.
         * 
         * @param packageName Holds the application package name.
         * @param listener Holds the device info listener reference.
         */
        @Override
        public IDeviceInfoManager getDeviceInfoManager(String packageName, IDeviceInfoListener listener)
                throws RemoteException {

            // The device-info listener receives onDeviceInfoChanged from onBundleReceived. The
            // method returns null once release() has dropped the table.
            if (null == packageName) {
                throw new RemoteException("getDeviceInfoManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getDeviceInfoManager() from "
                    + packageName);

            DeviceInfoMgr mgr = null;
            synchronized (stateLock) {
                if (null != deviceInfoMgrs) {

                    if (deviceInfoMgrs.containsKey(packageName)) {
                        mgr = deviceInfoMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new DeviceInfoMgr(packageName, listener);
                        deviceInfoMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        @Override
        public IDeviceStatusManager getDeviceStatusManager(String packageName, IDeviceStatusListener listener)
                throws RemoteException {

            // The device-status listener receives the drive mode, night mode and microphone
            // callbacks from blockingListener.
            if (null == packageName) {
                throw new RemoteException("getDeviceStatusManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getDeviceStatusManager() from "
                    + packageName);
            DeviceStatusMgr mgr = null;

            synchronized (stateLock) {
                if (null != deviceStatusMgrs) {

                    if (deviceStatusMgrs.containsKey(packageName)) {
                        mgr = deviceStatusMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new DeviceStatusMgr(packageName, listener);
                        deviceStatusMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        @Override
        public IDisplayManager getDisplayManager(String packageName, IDisplayListener listener)
                throws RemoteException {

            // The display listener receives the display configuration and pixel format changes,
            // delivered synchronously under stateLock.
            if (null == packageName) {
                throw new RemoteException("getDisplayManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getDisplayManager() from "
                    + packageName);
            DisplayMgr mgr = null;

            synchronized (stateLock) {
                if (null != displayMgrs) {

                    if (displayMgrs.containsKey(packageName)) {
                        mgr = displayMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new DisplayMgr(packageName, listener);
                        displayMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        @Override
        public IEventMappingManager getEventMappingManager(String packageName, IEventMappingListener listener)
                throws RemoteException {
            // The event-mapping listener receives the event configuration and mapping changes from
            // blockingListener.
            if (null == packageName) {
                throw new RemoteException("getEventMappingManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getEventMappingManager() from "
                    + packageName);
            EventMappingMgr mgr = null;
            synchronized (stateLock) {
                if (null != eventMappingMgrs) {

                    if (eventMappingMgrs.containsKey(packageName)) {
                        mgr = eventMappingMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new EventMappingMgr(packageName, listener);
                        eventMappingMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }

        @Override
        public INotificationManager getNotificationManager(String packageName, INotificationListener listener)
                throws RemoteException {
            // The notification listener receives action, enabled-state and configuration
            // callbacks, all of them on the thread pool.
            if (null == packageName) {
                throw new RemoteException("getNotificationManager(): " +
                        "Package name cannot be null");
            }
            Log.d(TAG, "CommonApiServiceImpl::getNotificationManager() from "
                    + packageName);
            NotificationMgr mgr = null;
            synchronized (stateLock) {
                if (null != notificationMgrs) {

                    if (notificationMgrs.containsKey(packageName)) {
                        mgr = notificationMgrs.get(packageName);
                        mgr.listener = listener;

                    } else {
                        mgr = new NotificationMgr(packageName, listener);
                        notificationMgrs.put(packageName, mgr);
                    }
                }
            }
            return mgr;
        }
    }
}
