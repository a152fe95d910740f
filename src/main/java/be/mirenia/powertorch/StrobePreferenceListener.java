/*
 * Switches the strobe on or off from a boolean preference, holding back the first activation
 * behind a warning dialog whose positive button records consent through ConsentDialogListener.
 */
package be.mirenia.powertorch;

import android.app.AlertDialog;
import android.preference.Preference;

final class StrobePreferenceListener implements Preference.OnPreferenceChangeListener {

    private final PtPreferences preferences;

    StrobePreferenceListener(PtPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (((Boolean) newValue)) {
            if (!TorchSettings.isStrobeConsented()) {
                // The preferences screen serves as the dialog's Context; Cancel has no listener
                // and just closes the dialog.
                new AlertDialog.Builder(preferences)
                        .setTitle(R.string.strobe_warning_title)
                        .setMessage(preferences.getString(R.string.strobe_warning_message))
                        .setPositiveButton(R.string.consent, ConsentDialogListener.instance)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Returning false leaves the switch off; accepting the dialog only records
                // consent, so the user must flip the switch again to start strobing.
                return false;
            }
            TorchService.startTorch(TorchService.TorchMode.STROBE);
        } else {
            TorchService.stopTorch();
        }
        return true;
    }
}
