/*
 * Runs as a foreground service with an ongoing low-importance notification so the process keeps
 * running while the app listens. start() uses startForegroundService on Android 8 and later, which
 * requires the service to call startForeground soon after. onStartCommand does that on every start
 * command. Each start makes sure the notification channel exists, builds a notification that opens
 * MainActivity when tapped, and returns START_STICKY so the system may recreate the service after
 * killing it. stop() ends the service through stopService, and binding returns no interface.
 */
package com.miveto.dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 前台保活服务：以前台服务加常驻通知保持监听进程。
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "miveto_keepalive";
    private static final int NOTIFICATION_ID = 1001;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once; later starts find and reuse it.
            if (mgr != null && mgr.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "监听状态",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                mgr.createNotificationChannel(ch);
            }
        }
        // 点通知拉起主界面
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, and newer platforms require an explicit mutability
        // flag on every PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        Notification n = b
                .setContentTitle("恒迈智播")
                .setContentText("正在监听直播间并同步云端")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // The id must be non-zero. Reusing the same id means repeated start commands update one
        // notification rather than adding more.
        startForeground(NOTIFICATION_ID, n);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
