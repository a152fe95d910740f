/*
 * Starts the torch and power-button services as soon as the application process is created. It
 * then sets an inexact repeating alarm for each service that starts it again about every 60000 ms,
 * first firing one minute after launch.
 */
package be.mirenia.powertorch;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import be.mirenia.app.AppContext;

/**
 * Main application class.
 */
public class App extends AppContext {

    static PendingIntent torchServiceIntent;
    static PendingIntent pbServiceIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        AlarmManager alarmManager = getSystemService(AlarmManager.class);

        Intent torchIntent = new Intent(this, TorchService.class);
        startService(torchIntent);
        int torchServiceRequestCode = 8;
        torchServiceIntent = PendingIntent.getService(this, torchServiceRequestCode, torchIntent, 0);
        // ELAPSED_REALTIME does not wake a sleeping device, so a repeat can be held back until the
        // device wakes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60000L, 60000L, torchServiceIntent);

        Intent pbIntent = new Intent(this, PbService.class);
        startService(pbIntent);
        int pbServiceRequestCode = 0;
        pbServiceIntent = PendingIntent.getService(this, pbServiceRequestCode, pbIntent, 0);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60000L, 60000L, pbServiceIntent);
    }


    /**
     * Delivering a broadcast here creates the app process if needed, which runs onCreate above;
     * the empty body relies on that.
     */
    public static class BootCompletedReceiver extends BroadcastReceiver {

        @Override
        @SuppressLint("UnsafeProtectedBroadcastReceiver")
        public void onReceive(Context context, Intent intent) { }

    }

}
