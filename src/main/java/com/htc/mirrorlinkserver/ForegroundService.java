/*
 * A started, unbound service that creates a low-importance notification channel and moves itself
 * to the foreground with a notification. Callers use startForegroundService with ACTION_START to
 * get the connected-session notification or with another action, such as CERT_VALIDITY_START, to
 * get the certificate-viewer notification. MirrorLinkConnectionReceiver.stopSessionIfIdle stops
 * it, and onDestroy removes its notification.
 */
package com.htc.mirrorlinkserver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ForegroundService extends Service{

    /**
     * Both notification variants use this id, so a later start command replaces the notification
     * rather than adding one.
     */
    int notificationId = 100010;
        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means clients cannot bind; the service runs only through start
            // commands.
            return null;
        }
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("[MirrorLinkServer]ForegroundService","TestService---------------onCreate");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d("[MirrorLinkServer]ForegroundService","TestService---------------onDestroy");
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("[MirrorLinkServer]ForegroundService","TestService---------------onStartCommand");

            // The channel is created on every start command; a repeat call with the same id leaves
            // the existing channel's importance unchanged.
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The user-visible name of the channel.
            CharSequence name = "foreground channel name";
            // The user-visible description of the channel.
            String description = "foreground channel description";
            String CHANNEL_ID = "com.htc.mirrorlinkserver-FOREGROUND_CHANNEL_ID";
            // LOW importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);

            notificationManager.createNotificationChannel(mChannel);

            // A null intent skips startForeground, so no notification is posted for that start
            // command.
            if(intent != null)
            {
                Log.i("[MirrorLinkServer]ForegroundService","onStartCommand() Action : "+intent.getAction());
                if(intent.getAction().equals("com.htc.HTCMirrorLinkServer.ACTION_START"))
                {
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.stat_notify_running_services)
                            .setContentTitle(getApplicationContext().getResources().getString(R.string.notifier_service_connected_title))
                            .setContentText(getApplicationContext().getResources().getString(R.string.notifier_service_connected_text))
                            .setWhen(0)
                            .setChannelId(CHANNEL_ID)
                            .build();
                    // After startForegroundService the system expects startForeground within a few
                    // seconds, or it stops the app.
                    startForeground(notificationId, notification);
                }
                else
                {
                    // Every action other than ACTION_START, including CERT_VALIDITY_START from
                    // AlarmExpiredReceiver, shows the certificate-viewer title and summary.
                    Notification notification = new Notification.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.stat_notify_running_services)
                            .setContentTitle(getApplicationContext().getResources().getString(R.string.prefs_mirrorlink_certification_viewer))
                            .setContentText(getApplicationContext().getResources().getString(R.string.prefs_mirrorlink_certification_viewer_summary))
                            .setWhen(0)
                            .setChannelId(CHANNEL_ID)
                            .build();
                    startForeground(notificationId, notification);
                }
            }
            // The base class result decides whether the system restarts the service after its
            // process is killed.
            return super.onStartCommand(intent, flags, startId);
        }
}
