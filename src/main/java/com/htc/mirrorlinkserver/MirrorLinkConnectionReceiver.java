/*
 * Receives session control broadcasts and decides when the MirrorLinkServer service and the
 * foreground service start and stop. ACTION_START creates notification channels, starts key-pair
 * generation on a new thread and, if RECORD_AUDIO is granted, starts both services; otherwise it
 * posts a notification that opens UserConsentActivity. ACTION_STOP clears sessionRunning, sends
 * STOP_ML_SESSION through LocalBroadcastManager and calls stopSessionIfIdle.
 * CERT_VALIDITY_COMPLETED lowers connectionCounter, which AlarmExpiredReceiver raises, then calls
 * stopSessionIfIdle. The two static fields are state shared across the process, so the server
 * service stops only after the session has ended and every counted validity run has completed.
 */
package com.htc.mirrorlinkserver;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.htc.mirrorlinkserver.model.KeyPairHolder;

import java.util.ArrayList;
import java.util.List;

public class MirrorLinkConnectionReceiver extends BroadcastReceiver {
    private static final String logTag = "[MirrorLinkServer]" + MirrorLinkConnectionReceiver.class.getSimpleName();
    /**
     * True from a permitted ACTION_START until ACTION_STOP; a denied start leaves it unchanged.
     */
    private static volatile boolean sessionRunning = false;
    /**
     * Number of validity runs started by AlarmExpiredReceiver and not yet completed; each start
     * alarm adds one and each CERT_VALIDITY_COMPLETED subtracts one.
     */
    public static volatile int connectionCounter = 0;

    /**
     * Key generation runs on its own thread because onReceive runs on the main thread; the thread
     * is not joined, so the services may start before generation finishes.
     */
    private void startBackgroundTask() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                KeyPairHolder.generateKeyPair();
            }
        }).start();
    }

    /**
     * The server service stops only when no validity run is counted and no session is active. The
     * foreground service is stopped whenever no session is active.
     */
    public static void stopSessionIfIdle(Context context) {
        // Example: with the counter at 1 and no session, the server service keeps running, but the
        // foreground service is stopped.
        Log.i(logTag, "checkAndStopMLSession");
        if (MirrorLinkConnectionReceiver.connectionCounter == 0 && !sessionRunning) {
            Log.i(logTag, "Stopping Service");
            Intent stopServiceIntent = new Intent();
            stopServiceIntent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.MirrorLinkServer"));
            // cancelAll then removes every notification this app has posted, including the
            // permission prompt.
            context.stopService(stopServiceIntent);
            ((NotificationManager) context.getSystemService("notification")).cancelAll();
        }

        if (!sessionRunning) {
            Intent stopFServiceIntent = new Intent("com.htc.mirrorlinkserver.ForegroundService");
            stopFServiceIntent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.ForegroundService"));
            context.stopService(stopFServiceIntent);
            Log.i(logTag, "stopForegroundService");
        }
    }

    /**
     * Starts both services without checking permission or setting sessionRunning, and passes the
     * package named in the intent data on to the server service.
     */
    public static void startServerSession(Context context, Intent intent) {
        String[] projectName = null;
        if (intent.getData() != null) {
            // Data "package:com.example.app" splits into "" and "com.example.app"; data without
            // the prefix gives a single element, so the extra below is null.
            projectName = intent.getData().toString().split("package:");
        }

        Intent fserviceIntent = new Intent("com.htc.mirrorlinkserver.ForegroundService");
        fserviceIntent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.ForegroundService"));
        fserviceIntent.setAction(intent.getAction());
        // Below API 26 only the server service is started.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(fserviceIntent);
        }

        Intent msintent = new Intent();
        msintent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.MirrorLinkServer"));
        msintent.setAction(intent.getAction());
        msintent.putExtra("ComponentPackageName", projectName != null && projectName.length > 1 ? projectName[1] : null);
        context.startService(msintent);
    }

    /**
     * getNotificationChannel exists only from API 26, so callers must check the SDK level first.
     */
    public static boolean hasNotificationChannel(Context context, String channelId) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getNotificationChannel(channelId) != null;
    }

    private void showPermissionNotification(Context context) {
        Intent intent = new Intent(context, UserConsentActivity.class);
        intent.putExtra("is_permission_request", true);
        intent.setPackage(context.getPackageName());
        // Request code 0 and no flags, so a later call for the same intent reuses the existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Resources resources = context.getResources();

        // The title is a format string that takes the app name; autoCancel removes the
        // notification once it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_running_services)
                .setContentTitle(String.format(resources.getString(R.string.noti_tilte), resources.getString(R.string.app_name)))
                .setContentText(resources.getString(R.string.noti_content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setChannelId("com.htc.mirrorlinkserver-PERMISSION_CHANNEL_ID")
                .build();
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
    }

    /**
     * Only the permission channel is checked; if it already exists, the connected channel is not
     * created either, so both are always created together.
     */
    private void createNotificationChannels(Context context) {
            /*Permission notification channel*/
        if(!hasNotificationChannel(context, "com.htc.mirrorlinkserver-PERMISSION_CHANNEL_ID"))
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The user-visible name of the channel.
            CharSequence name = "permission channel name";
            // The user-visible description of the channel.
            String description = "permission channel description";
            String CHANNEL_ID = "com.htc.mirrorlinkserver-PERMISSION_CHANNEL_ID";
            // HIGH importance lets the permission prompt appear as a heads-up notification.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);

                /*Connected notification channel*/

            // The user-visible name of the channel.
            name = "connected channel name";
            // The user-visible description of the channel.
            description = "connected channel description";
            CHANNEL_ID = "com.htc.mirrorlinkserver-CONNECTED_CHANNEL_ID";
            // The connected channel is registered here, but the notifications built in this class
            // use only the permission channel.
            importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel1 = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel1.setDescription(description);

            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(mChannel);
            channels.add(mChannel1);

            // Both channels are registered in a single call.
            notificationManager.createNotificationChannels(channels);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        if((intent != null) && (intent.getAction() != null))
        {
            Log.i(logTag, "ML Connection Broadcast Received::" + intent);
            if (intent.getAction().equals("com.htc.HTCMirrorLinkServer.ACTION_START")) {

                if(Build.VERSION.SDK_INT >= 26)
                {
                    // Channels must exist before any notification that names them is posted on API
                    // 26+.
                    createNotificationChannels(context);
                }
                startBackgroundTask();

                // Below API 23, permissions are granted at install time, so the runtime check is
                // skipped.
                if ((Build.VERSION.SDK_INT < 23) || (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                    Log.i(logTag, "Starting MirrorLinkServer Session");
                    // Set before the services start, so a concurrent stopSessionIfIdle leaves them
                    // running.
                    sessionRunning = true;
                    Intent fserviceIntent = new Intent("com.htc.mirrorlinkserver.ForegroundService");
                    fserviceIntent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.ForegroundService"));
                    fserviceIntent.setAction(intent.getAction());
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(fserviceIntent);
                    }

                    Intent msintent = new Intent();
                    msintent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.MirrorLinkServer"));
                    msintent.setAction(intent.getAction());
                    context.startService(msintent);
                }
                else {
                    Log.w(logTag, "The required permission is not granted.");
                    // No service is started and sessionRunning keeps its previous value.
                    showPermissionNotification(context);
                }
            } else if (intent.getAction().equals("com.htc.HTCMirrorLinkServer.ACTION_STOP")){
                // Stop ML Session
                Log.i(logTag, "ML Stop Intent received :: Stopping the Service");
                sessionRunning = false;
                Intent stopIntent = new Intent("com.htc.HTCMirrorLinkServer.STOP_ML_SESSION");
                // Reaches only receivers registered in this process through LocalBroadcastManager.
                LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
                stopSessionIfIdle(context);
            } else if (intent.getAction().equals("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_COMPLETED")) {
                Log.i(logTag, "Certificate validity completed");
                // Paired with the increment in AlarmExpiredReceiver; the stop check below runs
                // only after the count drops.
                MirrorLinkConnectionReceiver.connectionCounter--;
                Log.d(logTag, "Counter : " + MirrorLinkConnectionReceiver.connectionCounter);
                stopSessionIfIdle(context);
            }
        } else {
            Log.e(logTag, "Invalid intent");
        }
    }
}
