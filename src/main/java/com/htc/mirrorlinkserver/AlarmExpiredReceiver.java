/*
 * Decides when to start a certificate-validity run and restores the start alarm after reboot. A
 * CERT_VALIDITY_START broadcast marks the stored alarm as used, adds one to
 * MirrorLinkConnectionReceiver.connectionCounter and starts the MirrorLinkServer service while
 * holding a wake lock; on API 26+ it also starts the foreground service. BOOT_COMPLETED reads the
 * alarm job id and expiry time from CertHandler's shared preferences and schedules a new start
 * alarm, which later arrives back at this receiver as CERT_VALIDITY_START. The counter raised here
 * is lowered when MirrorLinkConnectionReceiver gets CERT_VALIDITY_COMPLETED.
 */
package com.htc.mirrorlinkserver;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;
import android.util.Log;

import com.htc.mirrorlinkserver.certhandler.CertHandler;

public class AlarmExpiredReceiver extends WakefulBroadcastReceiver {
    private static final String logTag = "[MirrorLinkServer]" + AlarmExpiredReceiver.class.getSimpleName();

    /**
     * Rebuilds the start alarm from saved preferences, since AlarmManager alarms are cleared when
     * the device reboots.
     */
    private void restoreAlarms(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CertHandler.class.getName(), 0);
        // A value of -1 means no alarm is pending; onReceive writes -1 after each start alarm
        // fires.
        int jobId = preferences.getInt("alarm_job_id", -1);
        if (jobId == -1) {
            Log.i(this.logTag, "No scheduled alarm exists.");
            return;
        }
        // Job id 1 is restored only once a client has connected; any other id other than -1 is
        // always restored.
        if (jobId != 1 || CertHandler.hasConnectedClient(context)) {
            Log.d(this.logTag, "Restore the alarms");
            long expiry_time = preferences.getLong("expiry_time", 0);
            long startTime = System.currentTimeMillis();
            long alarmElapsedTime = SystemClock.elapsedRealtime();
            // The delay is the time in ms left until the stored wall-clock expiry, floored at
            // zero: an expiry 10,000 ms away gives 10,000, and a past or missing expiry (read as
            // 0) gives 0, so the alarm fires at once.
            long triggerAtTime = Math.max(expiry_time - startTime, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent startIntent  = new Intent(context, AlarmExpiredReceiver.class);
            startIntent.setAction("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_START");
            // Adds the delay to elapsed realtime so wall-clock changes don't move the alarm; the
            // window lets it fire up to 15 s after the target, and WAKEUP wakes a sleeping device.
            alarmManager.setWindow( AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    alarmElapsedTime + triggerAtTime,
                    15000,
                    PendingIntent.getBroadcast(context, 0, startIntent, 0));
            // With triggerAtTime 65,000 the log shows the window as 01:05-01:20.
            Log.i(this.logTag, "Next run time window: " + DateUtils.formatElapsedTime(triggerAtTime / 1000) + "-" + DateUtils.formatElapsedTime((triggerAtTime + 15000) / 1000));
        } else {
            Log.d(this.logTag, "The ML server has not been connected to an ML client once. So do not start the query timer.");
        }
    }

    @Override
    @TargetApi(26)
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Log.i(this.logTag, "onReceive(" + intent.getAction() + ")");
        Log.i(this.logTag, "Current Time : " + CertHandler.getTimestamp());
        Intent fservice;
        if (intent.getAction().equals("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_START")) {
            Log.i(this.logTag, "Start Certificate validity");
            if (Build.VERSION.SDK_INT >= 26) {
                fservice = new Intent("com.htc.mirrorlinkserver.ForegroundService");
                fservice.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.ForegroundService"));
                fservice.setAction(intent.getAction());
                context.startForegroundService(fservice);
                Log.i(this.logTag, "startForegroundService for Start Certificate validity");
            }

            SharedPreferences sharedPreferences = context.getSharedPreferences(CertHandler.class.getName(), 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Marks the alarm as used, so a later boot does not schedule it again.
            editor.putInt("alarm_job_id", -1);
            editor.apply();
            // While this counter is above zero, stopSessionIfIdle keeps the server service
            // running.
            MirrorLinkConnectionReceiver.connectionCounter++;
            Log.d(this.logTag, "Counter : " + MirrorLinkConnectionReceiver.connectionCounter);

            Intent msintent = new Intent();
            msintent.setComponent(new ComponentName("com.htc.mirrorlinkserver", "com.htc.mirrorlinkserver.MirrorLinkServer"));
            msintent.setAction("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_START");
            // The wake lock taken here stays held until completeWakefulIntent is called with this
            // intent.
            startWakefulService(context, msintent);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            restoreAlarms(context);
        }
    }
}
