/*
 * Settings screen for the torch. Two switches show whether the torch runs in plain or strobe mode,
 * and their changes are passed to separate listener objects. While the screen is resumed, a
 * receiver for the torch started and stopped broadcasts keeps both switches in step with the
 * service. A shared preference listener starts or stops the power button service when that
 * preference changes, and enables the charging option only while it is on. The menu offers a
 * feedback mail with device details and an about dialog with clickable links.
 */
package be.mirenia.powertorch;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import be.mirenia.app.ToastMessage;

public class PtPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Applies to onCreate, whose PreferenceActivity calls such as addPreferencesFromResource and
     * findPreference are deprecated on the platform.
     */
    @SuppressWarnings("deprecation")

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mainpreferences);

        SwitchPreference switchPreference = (SwitchPreference) findPreference("torch_switch");
        switchPreference.setOnPreferenceChangeListener(PreferenceValidator.instance);

        switchPreference = (SwitchPreference) findPreference("strobe_switch");
        switchPreference.setOnPreferenceChangeListener(new StrobePreferenceListener(this));
    }

    /** Stores the user consent for using the strobe. */
    static final void grantStrobeConsent() {
        // apply updates the in-memory value at once and writes to disk in the background, so it
        // returns without waiting.
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        spe.putBoolean("consent_for_strobe", true).apply();
    }

    static final boolean onTorchSwitchChange(Object newValue) {
        // start the torch when switched on, stop it when switched off
        if ((Boolean) newValue)
            TorchService.startTorch(TorchService.TorchMode.TORCH);
        else
            TorchService.stopTorch();
        // Returning true lets the switch keep the new value.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_feedback) {
            String deviceInfo = "Device: " + Build.MODEL + "\n"
                    + "Android version: " + Build.VERSION.RELEASE + "\n"
                    + "Feedback: " + "\n";
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Power Torch feedback");
            emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
            emailIntent.setType("message/rfc822");
            try {
                // If no installed app handles a message/rfc822 send, the catch below shows a long
                // toast instead of letting the exception end the activity.
                startActivity(emailIntent);
            } catch (ActivityNotFoundException ex) {
                ToastMessage message = new ToastMessage(this);
                message.text = "Error: unable to start mail client.";
                // LONG carries 1, the value Toast uses for its long duration.
                message.duration = ToastMessage.Duration.LONG.value;
                Toast.makeText(message.context, message.text, message.duration).show();
            }
        } else if (id == R.id.action_about) {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.about_dlg_title)
                    .setMessage(R.string.about_dlg_message)
                    .setPositiveButton(getText(android.R.string.ok), null)
                    .create();
            dlg.show();
            // The message view exists only once show has built the dialog, so it is looked up
            // after show.
            TextView tv = dlg.findViewById(android.R.id.message);
            Linkify.addLinks(tv, Linkify.ALL);
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }

    private BroadcastReceiver torchStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final SwitchPreference torchSwitch = (SwitchPreference) findPreference("torch_switch");
            // Both switches are refreshed from the service state, so they stay right whichever
            // mode started or stopped.
            torchSwitch.setChecked(TorchService.isInMode(TorchService.TorchMode.TORCH));
            final SwitchPreference strobeSwitch = (SwitchPreference) findPreference("strobe_switch");
            strobeSwitch.setChecked(TorchService.isInMode(TorchService.TorchMode.STROBE));
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listeners
        unregisterReceiver(torchStateReceiver);
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for preference changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // update the state of the switches to the current torch state
        SwitchPreference torchSwitch = (SwitchPreference) findPreference("torch_switch");
        // setChecked changes the shown and stored value without calling the preference change
        // listener, so this sync does not start or stop the torch.
        torchSwitch.setChecked(TorchService.isInMode(TorchService.TorchMode.TORCH));
        SwitchPreference strobeSwitch = (SwitchPreference) findPreference("strobe_switch");
        strobeSwitch.setChecked(TorchService.isInMode(TorchService.TorchMode.STROBE));
        Preference pref = findPreference("ignorewhencharging_preference");
        // The charging option only matters for the power button service, so it is disabled while
        // that feature is off.
        pref.setEnabled(TorchSettings.isPowerButtonEnabled());

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("be.mirenia.powertorch.TORCH_STARTED");
        iFilter.addAction("be.mirenia.powertorch.TORCH_STOPPED");
        // Broadcasts sent while paused are missed, which is why the switches were synced from the
        // service just above.
        registerReceiver(torchStateReceiver, iFilter);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the power button key is handled; changes to any other key do nothing here.
        switch (key) {
            case "powerbutton_preference": {
                boolean newEnabled = TorchSettings.isPowerButtonEnabled();
                Intent powerButtonIntent = new Intent(this, PbService.class);
                if (newEnabled) {
                    // Starting the service lets its onCreate register its receivers; stopping it
                    // below lets its onDestroy remove them.
                    startService(powerButtonIntent);
                    Preference pref = findPreference("ignorewhencharging_preference");
                    pref.setEnabled(true);
                } else {
                    stopService(powerButtonIntent);
                    Preference pref = findPreference("ignorewhencharging_preference");
                    pref.setEnabled(false);
                }
                break;
            }
        }
    }

}
