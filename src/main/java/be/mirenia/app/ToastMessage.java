package be.mirenia.app;

import android.content.Context;

/**
 * ToastMessage abstraction class.
 * Uses the application context for this toast message.
 */
public final class ToastMessage {
    public Context context = null;
    public String text = null;
    public int duration = 0;

    int flag = 0;

    public ToastMessage(Context context) {
        // Keeps only the application context, so a toast never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    public enum Duration {

        /**
         * Values equal Toast.LENGTH_SHORT (0) and LENGTH_LONG (1), so value can be passed straight
         * to Toast.makeText.
         */
        SHORT(0), LONG(1);

        public final int value;

        Duration(int value) {
            this.value = value;
        }
    }
}
