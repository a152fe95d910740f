package be.mirenia.app;

import android.app.Application;
import android.content.Context;

/**
 * Provides the application context in a static way.
 */
public class AppContext extends Application {
    private static final String TAG = "a";
    /**
     * Stays null until onCreate runs, so callers that run before the Application is created get
     * null.
     */
    private static Context appContext;

    /**
     * Get the application context
     *
     * @return Application context
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
