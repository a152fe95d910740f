/*
 * Hands every preference change to PtPreferences.onTorchSwitchChange; its boolean result tells
 * Android whether to store the new value, false rejecting it.
 */
package be.mirenia.powertorch;

import android.preference.Preference;

final class PreferenceValidator implements Preference.OnPreferenceChangeListener {

    static final Preference.OnPreferenceChangeListener instance = new PreferenceValidator();

    private PreferenceValidator() {
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return PtPreferences.onTorchSwitchChange(newValue);
    }
}
