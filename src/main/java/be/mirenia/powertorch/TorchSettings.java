/*
 * Reads app settings from the default SharedPreferences of the application context, turning stored
 * strings into typed values and supplying a default when a key is unset.
 */
package be.mirenia.powertorch;

import android.preference.PreferenceManager;

/**
 * clean interface for the settings, to hide sharedPreferences,
 * so accessing settings is done in a standardized way
 */
public final class TorchSettings {

    public static boolean isStrobeConsented() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getBoolean("consent_for_strobe", false);
    }

    /**
     * Defaults to enabled when the key is unset; a NullPointerException thrown while reading
     * yields false.
     */
    public static boolean isPowerButtonEnabled() {
        try {
            return PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                    .getBoolean("powerbutton_preference", true);
        } catch (NullPointerException ex) {
            return false;
        }
    }

    /**
     * vibration preference modes
     */
    public static final class VibrateMode {
        public static final int NONE = 1;
        public static final int SHORT = 2;
        public static final int LONG = 3;
        public static final int CONTINUES = 4;
        private static final int[] modes = {NONE, SHORT, LONG, CONTINUES};

        /**
         * Returns a copy, so callers cannot alter the shared modes array.
         */
        public static int[] values() {
            return modes.clone();
        }
    }

    /**
     * Maps the stored name onto a VibrateMode constant; an unset key and an unrecognised name both
     * give SHORT.
     */
    public static int getVibrateMode() {
        String value = PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getString("vibrate_preference", "SHORT");
        switch (value) {
            case "NONE":
                return VibrateMode.NONE;
            case "SHORT":
                return VibrateMode.SHORT;
            case "LONG":
                return VibrateMode.LONG;
            case "CONTINUES":
                return VibrateMode.CONTINUES;
            default:
                return VibrateMode.SHORT;
        }
    }

    /**
     * The stored value is whole seconds as text: the default "120" becomes 120 * 1000 = 120000 ms,
     * while text that is not a whole number makes Long.valueOf throw NumberFormatException.
     */
    public static long getTimeoutMillis() {
        String value = PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getString("timeout_preference", "120");
        return Long.valueOf(value) * 1000; // s to ms
    }
}
