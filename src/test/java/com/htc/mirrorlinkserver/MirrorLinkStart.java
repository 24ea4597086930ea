package com.htc.mirrorlinkserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.htc.mirrorlinkserver.attestation.ShadowDrmManagerClient;
import com.htc.mirrorlinkserver.audioservice.PlayingTone;
import com.htc.mirrorlinkserver.audioservice.RtpAudioService;
import com.htc.mirrorlinkserver.cdbserver.CdbServerService;
import com.htc.mirrorlinkserver.host.MirrorLinkApps;
import com.htc.mirrorlinkserver.host.ShadowInputSystem;
import com.htc.mirrorlinkserver.settings.SettingsActivity;
import com.htc.mirrorlinkserver.vncserver.VncServerService;
import com.mirrorlink.android.commonapi.ICommonAPIService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the phone's system for the app under Robolectric. It grants RECORD_AUDIO and
 * the install-time BLUETOOTH,
 * delivers ACTION_START as a connected head unit causes it, creates the services the app starts
 * or binds and hands their binders to the binding side, keeps the main looper running for
 * -Dstart.seconds (default 60) so the servers answer on the MirrorLink interface
 * (-Dmirrorlink.interface, here lo), then delivers ACTION_STOP as the link going down would.
 * The phone's trusted platform module is the stand-in ShadowDrmManagerClient.
 * Run: mvn -B test -Dtest=MirrorLinkStart -Dstart.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
// Views draw real pixels (the VNC framebuffer), and injected input reaches the app's windows.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowDrmManagerClient.class, ShadowInputSystem.class})
public class MirrorLinkStart {
    public static final String ACTION_START = "com.htc.HTCMirrorLinkServer.ACTION_START";
    public static final String ACTION_STOP = "com.htc.HTCMirrorLinkServer.ACTION_STOP";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The app's activities the system created, last shown last. */
    public final List<Activity> activities = new ArrayList<>();
    /** The services the system created, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /** Sets the phone up before the link comes up: interface, permission, bindable services. */
    public MirrorLinkStart() {
        System.setProperty("mirrorlink.interface", System.getProperty("mirrorlink.interface", "lo"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // BLUETOOTH is an install-time permission of the manifest: the phone grants it at install.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // The phone's Bluetooth adapter has its address (the device description advertises it).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        // Do Not Disturb is off.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        // The phone's ANDROID_ID, which the server ID is derived from.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "7f3a9c2e51b04d86");
        // On a phone, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The phone plays a tone, which the RTP server captures from REMOTE_SUBMIX; each recording
        // hears it from its first read, as REMOTE_SUBMIX captures only while recording. Robolectric
        // asks the provider on every read, so each AudioRecord keeps its tone here.
        Map<AudioRecord, PlayingTone> tones = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> tones.computeIfAbsent(record, r -> new PlayingTone(Long.MAX_VALUE)));
        bindable("com.htc.mirrorlinkserver.vncserver.BIND", VncServerService.class);
        bindable("com.htc.mirrorlinkserver.audioservice.BIND", RtpAudioService.class);
        bindable("com.htc.mirrorlinkserver.cdbserver.BIND", CdbServerService.class);
    }

    /** Creates the service and answers bindService for the action with its binder. */
    private void bindable(String action, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        services.put(serviceClass.getName(), controller);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
    }

    public void send(String action) {
        app.sendBroadcast(new Intent(action));
    }

    /**
     * Runs the main looper for the given time, its clock kept with the real one, starting and
     * stopping the services as asked.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bindService calls here too: the app binds by action and
                // starts by component, and the binds are answered by the binders registered above.
                if (intent.getComponent() != null) {
                    start(intent);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                show(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Brings the activity of the intent to the front, as the phone's activity manager does: the
     * app's own activities are created, and the top task names it.
     */
    @SuppressWarnings("unchecked")
    public void show(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component.getPackageName().equals(app.getPackageName())) {
            try {
                activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(component.getClassName()), intent).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Binds a service of the app by action, as an app on the phone does, and returns its binder. */
    public IBinder bind(String action) {
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(action).setPackage(app.getPackageName()), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        runUntil(() -> bound[0] != null, 5000);
        return bound[0];
    }

    /** The MirrorLink Common API, as a MirrorLink app binds it. */
    public ICommonAPIService commonApi() {
        return ICommonAPIService.Stub.asInterface(bind("com.mirrorlink.android.service.BIND"));
    }

    /** Runs the main looper until the condition holds or the time is up; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** ACTION_START and the session's UPnP device up; returns the device description URL. */
    public String startSession() {
        send(ACTION_START);
        runUntil(() -> descriptionUrl() != null, 30000);
        return descriptionUrl();
    }

    /** The link goes down: ACTION_STOP, then the system destroys what is left. */
    public void stop() {
        send(ACTION_STOP);
        run(1000);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            if (controller.get() instanceof MirrorLinkServer) {
                // Common API apps and the settings screen bind the server service.
                for (String action : new String[] {"com.mirrorlink.android.service.BIND",
                        "com.htc.mirrorlinkserver.mirrorlinkserverservice"}) {
                    Intent bind = new Intent(action).setPackage(app.getPackageName());
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                            intent.getComponent(), controller.get().onBind(bind));
                }
            }
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The device description URL that the session reports once the UPnP device is up, or null. */
    public static String descriptionUrl() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[MirrorLinkServer]TmServerManager")) {
            if (item.msg.startsWith("Device Description XML Address : ")) {
                return item.msg.substring(item.msg.indexOf(": ") + 2);
            }
        }
        return null;
    }

    @Test
    public void serve() {
        // A MirrorLink app is installed; the certificate server stand-in answers for it (HTTP proxy).
        MirrorLinkApps.install(app, "com.example.navi", "Navi", 3, "ACMS");
        send(ACTION_START);
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        while (descriptionUrl() == null && System.currentTimeMillis() < end) {
            run(100);
        }
        System.out.println("MirrorLink server (UPnP device description): " + descriptionUrl());
        // The user opens the app's settings screen on the phone.
        show(new Intent(app, SettingsActivity.class));
        run(end - System.currentTimeMillis());
        stop();
    }
}
