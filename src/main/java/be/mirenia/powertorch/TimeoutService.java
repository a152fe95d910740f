/*
 * Ends a torch session after a configured delay. TorchStartedReceiver starts the service when the
 * timeout is above 5 s; onStartCommand then schedules an alarm that broadcasts the stop-torch
 * action once the timeout elapses, and listens for the torch-stopped broadcast and for preference
 * changes. The torch-stopped broadcast makes the service stop itself, and onDestroy cancels the
 * alarm and unregisters both listeners, relying on onStartCommand having set them up.
 */
package be.mirenia.powertorch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class TimeoutService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String tag = TimeoutService.class.getSimpleName();

    /**
     * Kept so onDestroy can cancel the scheduled alarm; null until onStartCommand runs.
     */
    private PendingIntent stopIntent = null;
    /**
     * Ends the service once the torch reports stopped, so onDestroy cancels an alarm that is no
     * longer needed.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(tag, "Received: " + intent.getAction());
            TimeoutService.this.stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(stopIntent);
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(stopReceiver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("timeout_preference")) {
            // a changed timeout is not applied to the running timer
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent timeoutIntent = new Intent("be.mirenia.powertorch.ACTION_STOP_TORCH");
        // With the same request code and an equal intent, getBroadcast yields the same
        // PendingIntent, and AlarmManager.set replaces an alarm already scheduled for it, so a
        // repeated start restarts the countdown rather than adding a second alarm.
        stopIntent = PendingIntent.getBroadcast(this, 0, timeoutIntent, 0);
        long timeoutMillis = TorchSettings.getTimeoutMillis();
        // Elapsed realtime keeps counting while the device sleeps, and the WAKEUP type wakes it to
        // deliver the broadcast; with the default "120" the alarm fires 120000 ms after this call.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + timeoutMillis, stopIntent);

        IntentFilter filter = new IntentFilter(TorchService.TorchBroadcast.STOPPED);
        registerReceiver(stopReceiver, filter);

        PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .registerOnSharedPreferenceChangeListener(this);

        return START_STICKY;
    }

    public static class TorchStartedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(tag, "Received: " + intent.getAction());
            // a timeout of 5 seconds or less means the timeout is off
            boolean timeoutOn = TorchSettings.getTimeoutMillis() > 5000L;
            if (!timeoutOn) {
                Log.i(tag, "Timeout set to off, so no timer...");
                return;
            }
            context.startService(new Intent(context, TimeoutService.class));
        }
    }
}
