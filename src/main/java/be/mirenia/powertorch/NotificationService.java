package be.mirenia.powertorch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NotificationService extends Service {

    /**
     * A single shared thread, so delayed cancels run one at a time, off the main thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture pendingCancel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reposts notification id 1 on every start. START_NOT_STICKY keeps the system from restarting
     * it after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel any pending cancels
        synchronized (NotificationService.class) {
            if (pendingCancel != null) {
                // Interrupts an earlier delayed cancel so it cannot remove the notification being
                // posted now, even when it is already running.
                pendingCancel.cancel(true);
            }
        }

        // if we must close the notification, then in a few seconds do this
        final NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
        if (mNotificationManager == null) return Service.START_NOT_STICKY;
        // With the torch off, a missing notification stays missing. An existing one gets the
        // stopped text and is removed after 3 seconds if the torch is still off.
        if (!TorchService.isTorchOn()) {
            boolean notificationExists = false;
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                for (StatusBarNotification notification : activeNotifications) {
                    if (notification.getId() == 1) {
                        notificationExists = true;
                        break;
                    }
                }
            }
            if (!notificationExists) {
                return START_NOT_STICKY;
            }
            pendingCancel = scheduler.schedule(() -> {
                // Checked again because the torch may have been turned on during the 3 second
                // delay. An interrupted task was cancelled by a later start, which posts its own
                // notification and may have set pendingCancel anew.
                synchronized (NotificationService.class) {
                    if (Thread.currentThread().isInterrupted()) return;
                    if (!TorchService.isTorchOn()) {
                        mNotificationManager.cancel(1);
                    }
                    pendingCancel = null;
                }
            }, 3, TimeUnit.SECONDS);
        }

        // Build the Notification the fluent way
        Resources res = getResources();
        String text = (TorchService.isTorchOn()) ?
                res.getString(R.string.notification_text_burning) :
                res.getString(R.string.notification_text_stopped);
        String title = res.getString(R.string.app_name);

        // Intent for use with the buttons in the notification,
        // send an internal broadcast to start or stop the service
        PendingIntent piBroadcastStopTorch = PendingIntent.getBroadcast(
                this, 0, new Intent("be.mirenia.powertorch.ACTION_STOP_TORCH"), 0);
        // All three use request code 0. They differ only in action, which counts for PendingIntent
        // identity, so they stay distinct.
        PendingIntent piBroadcastStartTorch = PendingIntent.getBroadcast(
                this, 0, new Intent("be.mirenia.powertorch.ACTION_START_TORCH"), 0);
        PendingIntent piBroadcastStartStrobe = PendingIntent.getBroadcast(
                this, 0, new Intent("be.mirenia.powertorch.ACTION_START_STROBE"), 0);

        // build the notification
        Notification.Builder b = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.mipmap.notification)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(piBroadcastStopTorch)
                .setShowWhen(false)      // hide the time
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (TorchSettings.isStrobeConsented()) {
            b.addAction(R.drawable.torch_strobe, getString(R.string.strobe),
                    piBroadcastStartStrobe);
        }

        b.addAction(R.drawable.torch_flashlight, getString(R.string.flashlight),
                piBroadcastStartTorch)
                .addAction(R.drawable.torch_off, res.getString(R.string.stop_torch),
                        piBroadcastStopTorch);
        // Compact-view indexes follow the order of addAction. With strobe: 0 strobe, 1 flashlight,
        // 2 stop. Without it: 0 flashlight, 1 stop.
        b.setStyle(TorchSettings.isStrobeConsented()
                ? new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2)
                : new Notification.MediaStyle().setShowActionsInCompactView(0, 1));

        Notification notification = b.build();
        // From N the expanded view is cleared. Below N it reuses the compact view, so both look
        // the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.bigContentView = null;
        } else {
            notification.bigContentView = notification.contentView;
        }
        // the id allows updating the notification later on.
        mNotificationManager.notify(1, notification);

        return START_NOT_STICKY;
    }

    /**
     * Any broadcast it receives, whatever its action, just reruns onStartCommand to refresh the
     * notification.
     */
    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent notificationIntent = new Intent(context, NotificationService.class);
            context.startService(notificationIntent);
        }

    }

}
