/*
 * Periodic background job that checks for an app update and posts a notification about a new
 * release. schedule registers or cancels the job; onStartJob asks UpdateClient for the latest
 * release, and announce notifies when AutoUpdatePolicy allows it, recording the announced
 * versionCode in the "updates" preferences so later runs compare against it.
 */
package com.ixdaza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class UpdateCheckJob extends JobService {
    static final String EXTRA_OPEN = "com.ixdaza.app.OPEN";
    static final int JOB_ID = 4107;

    static void schedule(Context c, boolean enabled) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        if (!enabled) { scheduler.cancel(JOB_ID); return; }
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdateCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(AutoUpdatePolicy.JOB_PERIOD)
                .setPersisted(true)
                .build();
        // Scheduling only when nothing is pending keeps an existing job's period from restarting
        // on each call; scheduler errors are ignored.
        if (scheduler.getPendingJob(JOB_ID) == null) try { scheduler.schedule(info); } catch (RuntimeException ignored) { }
    }

    @Override public boolean onStartJob(JobParameters p) {
        // The callback ends the job without retry whether or not a release was found; the returned
        // value tells the scheduler whether work is still running.
        return UpdateClient.get(this).checkQuietly(release -> {
            if (release != null) announce(release);
            jobFinished(p, false);
        });
    }

    private void announce(UpdateManifest.Release r) {
        SharedPreferences updates = getSharedPreferences("updates", MODE_PRIVATE);
        long previous = updates.getLong("announcedCode", 0);
        if (!AutoUpdatePolicy.announce(r.versionCode, previous)) return;
        // Without notification permission on Android 13 and later, nothing is recorded, so the
        // same release is tried again on the next run.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return;
        NotificationManager n = getSystemService(NotificationManager.class);
        if (n == null) return;
        n.createNotificationChannel(new NotificationChannel(CHANNEL, "Обновления HATER VPN",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(this, MainActivity.class).putExtra(EXTRA_OPEN, "settings")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag here; the flags bring an existing
        // MainActivity to the front instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(this, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        n.notify(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn_notification).setContentTitle("Доступна версия HATER VPN " + r.version)
                .setContentText("Откройте приложение, чтобы скачать и установить обновление.")
                .setContentIntent(pi).setAutoCancel(true).build());
        // Stored only after notify, so a skipped announcement is retried later.
        updates.edit().putLong("announcedCode", r.versionCode).apply();
    }

    /**
     * False means a stopped run is not retried; the periodic schedule still continues.
     */
    @Override public boolean onStopJob(JobParameters p) { return false; }
    private static final String CHANNEL = "hater-vpn-updates";
    private static final int NOTIFICATION_ID = JOB_ID;
}
