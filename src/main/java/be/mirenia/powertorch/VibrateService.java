/*
 * Gives vibration feedback over a torch session. Each time TorchStartedReceiver fires it starts
 * the service, and onStartCommand vibrates according to the vibrate setting, then registers for
 * the torch-stopped broadcast and for preference changes. That broadcast makes the service stop
 * itself, and onDestroy gives the closing feedback and unregisters both listeners. Changing the
 * vibrate setting while the service runs starts or cancels the continuous pattern at once.
 */
package be.mirenia.powertorch;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

public class VibrateService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String tag = VibrateService.class.getSimpleName();
    /**
     * Assigned in onStartCommand; onDestroy and the preference listener both use it, so they
     * depend on a start having happened first.
     */
    Vibrator vibrator = null;
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(tag, "Received: " + intent.getAction());
            VibrateService.this.stopSelf();
        }
    };

    /**
     * Wait 0 ms, vibrate 100 ms, pause 500 ms; with repeat index 0 the pattern loops every 600 ms
     * until cancel().
     */
    private static final long[] pattern = {0, 100, 500}; // start immediately

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Closing buzzes are half the opening ones (50 against 100 ms, 200 against 400 ms);
        // continuous vibration is cancelled and NONE gets nothing. The mode is read now, so one
        // changed mid-session decides this.
        switch (TorchSettings.getVibrateMode()) {
            case TorchSettings.VibrateMode.SHORT:
                vibrator.vibrate(50);
                break;
            case TorchSettings.VibrateMode.LONG:
                vibrator.vibrate(200);
                break;
            case TorchSettings.VibrateMode.CONTINUES:
                vibrator.cancel();
                break;
            default:
        }

        PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(stopReceiver);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("vibrate_preference")) {
            // Cancelling first stops a running pattern when switching away from CONTINUES;
            // one-shot modes get no buzz here, only at the end of the session.
            vibrator.cancel();
            if (TorchSettings.getVibrateMode() == TorchSettings.VibrateMode.CONTINUES) {
                vibrator.vibrate(pattern, 0);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        switch (TorchSettings.getVibrateMode()) {
            case TorchSettings.VibrateMode.SHORT:
                vibrator.vibrate(100);
                break;
            case TorchSettings.VibrateMode.LONG:
                vibrator.vibrate(400);
                break;
            case TorchSettings.VibrateMode.CONTINUES:
                vibrator.vibrate(pattern, 0);
                break;
            default:
        }

        // Only the torch-stopped action is filtered; stopReceiver turns it into stopSelf and from
        // there into onDestroy.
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
            // Each receipt starts the service again, which reruns onStartCommand and its opening
            // vibration.
            context.startService(new Intent(context, VibrateService.class));
        }
    }
}
