/*
 * Base for the app tests. Each test gets the Robolectric application and its own AndroidSystem. A
 * run before the test starts whatever the app's creation asks for, and shutDown after the test
 * ends the services.
 */
package be.mirenia.powertorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the start does before each test, and ends its services after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

    final Application app = RuntimeEnvironment.getApplication();
    final AndroidSystem system = new AndroidSystem();

    @Before
    public void startApp() {
        system.run();
    }

    @After
    public void endApp() {
        system.shutDown();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    void broadcast(String action) {
        broadcast(new Intent(action));
    }

    void broadcast(Intent intent) {
        // Runs the system right after sending, so that receivers, and any services they start,
        // have acted before the caller asserts.
        app.sendBroadcast(intent);
        system.run();
    }

    static boolean lit() {
        return AndroidSystem.camera().isTorchOn();
    }

    /** Runs a bounded number of main looper tasks, for a strobe that never lets the looper idle. */
    static void runTasks(int count) {
        for (int i = 0; i < count; i++) {
            // Unlike idle, runOneTask returns after a single task even while a strobe keeps
            // reposting itself.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    List<String> broadcastActions() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }
}
