/*
 * Turns the torch on or off from power button events, through a receiver for one action, while a
 * second receiver records when the user last unlocked the device. Both receivers are registered in
 * onCreate only when the power button setting is on, and the registered flag tells onDestroy
 * whether to remove them. While the device is unlocked and settled, a single event stops a burning
 * torch and two events within three seconds start it. Events at the lock screen or just after
 * unlocking toggle the torch when the screen is on. The service asks to be restarted after being
 * killed and schedules its own restart when its task is removed.
 */
package be.mirenia.powertorch;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This service adds a power button listener to the device.
 */
public class PbService extends Service {

    // decoded once when the class loads, by shifting every character back by 5
    static final String receiverAction;
    static {
        StringBuilder builder = new StringBuilder("fsiwtni3nsyjsy3fhynts3HQTXJdX^XYJRdINFQTLX");
        for (int i = 0; i < builder.length(); ++i) {
            builder.setCharAt(i, (char)(builder.charAt(i) - 0x5));
        }
        receiverAction = builder.toString();
    }

    private boolean registered;
    private long lastUserPresentTime;
    private long lastPowerPressTime;
    /**
     * Static and single-threaded, so the delayed rebroadcasts of every instance run one after
     * another on the same thread.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public PbService() {
        registered = false;
        lastUserPresentTime = 0;
        lastPowerPressTime = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // only when power button is enabled, we need to listen for power button presses
        if (!TorchSettings.isPowerButtonEnabled()) {
            // Leaving registered false makes onDestroy skip unregistering receivers that were
            // never registered, which would throw.
            registered = false;
            stopSelf();
            return;
        }

        // setup a system power menu listener
        IntentFilter intentFilter = new IntentFilter(receiverAction);
        registerReceiver(powerMenuReceiver, intentFilter);

        // setup an unlock screen event listener
        intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, intentFilter);

        registered = true;
    }

    @Override
    public void onDestroy() {
        if (registered) {
            unregisterReceiver(powerMenuReceiver);
            unregisterReceiver(userPresentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if the service gets killed, we want it to restart with null intent
        if (TorchSettings.isPowerButtonEnabled()) {
            // START_STICKY asks the system to recreate the service after it is killed; the setting
            // is read again on each start.
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        TorchService.stopTorch();

        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        PendingIntent piDelayedIntent
                = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager
                = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 2000, piDelayedIntent);
    }

    /** Receives the notification that unlocks the device.
     */
    BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wall-clock time, compared in powerMenuReceiver to find the three seconds after
            // unlocking.
            lastUserPresentTime = System.currentTimeMillis();
        }
    };
    BroadcastReceiver powerMenuReceiver = new PowerButtonReceiver(this) {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(receiverAction)) return;
            String reason = intent.getStringExtra("reason");
            // The broadcasts this receiver sends below carry no reason extra, so when they come
            // back here they stop at this check.
            if (reason == null) return;
            if (!reason.equals("globalactions")) return;

            // not at the keyguard, and more than 3 seconds after the user unlocked the device
            if (!((KeyguardManager)(context.getSystemService(KEYGUARD_SERVICE))).inKeyguardRestrictedInputMode()
                    && System.currentTimeMillis() - lastUserPresentTime > 3000) {
                // Example with the torch off: an event at 10000 ms only stores that time; one at
                // 12000 ms gives 2000, under 3000, and starts the torch, while one at 14000 ms
                // gives 4000 and just stores the new time.
                if (TorchService.isTorchOn()) {
                    Intent actionIntent = new Intent(receiverAction);
                    sendBroadcast(actionIntent);
                    TorchService.stopTorch();
                } else {
                    // Check if power button is pressed twice within 3 seconds
                    if (Math.abs(System.currentTimeMillis() - lastPowerPressTime) < 3000) {
                        Intent actionIntent = new Intent(receiverAction);
                        sendBroadcast(actionIntent);
                        TorchService.startTorch(TorchService.TorchMode.TORCH);
                    } else {
                        lastPowerPressTime = System.currentTimeMillis();
                    }
                }
                return;
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
            // The preference defaults to true, so events are ignored while charging unless the
            // user turned it off.
            if (pref.getBoolean("ignorewhencharging_preference", true) && isPluggedIn())
                return;
            PowerManager pm = (PowerManager)(context.getSystemService(POWER_SERVICE));
            // With the screen off, nothing is sent or toggled.
            if (pm.isScreenOn()) {
                // The action is sent twice, the second time from executor 200 milliseconds later.
                Intent actionIntent = new Intent(receiverAction);
                sendBroadcast(actionIntent);
                // send it once more after a short delay
                executor.schedule(new SendBroadcastTask(this, actionIntent),
                        200, TimeUnit.MILLISECONDS);
                // do nothing while in a call
                if (isInCall(PbService.this))
                    return;
                // The broadcasts above still go out during a call; only this toggle is skipped.
                TorchService.toggleTorch();
            }
        }
    };

    private static boolean isPluggedIn()
    {
        final IntentFilter ifilter;
        Intent batteryStatus;
        Context appContext = App.getAppContext();

        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery intent, or null if there is none.
        batteryStatus = appContext.registerReceiver(null, ifilter);
        if (batteryStatus == null)
            return false;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbSource = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        boolean acSource = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

        // A missing extra gives -1, which matches no constant; a wireless plug counts only when
        // the status reports charging.
        return charging || usbSource || acSource;
    }

    private static boolean isInCall(PbService context){
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // MODE_RINGTONE makes a ringing incoming call count as well.
        return manager.getMode() == AudioManager.MODE_IN_CALL || manager.getMode() == AudioManager.MODE_RINGTONE;
    }

}
