/*
 * Starts the app as a device would and prints what the launcher screen shows. The same
 * AndroidSystem loop that serves the tests starts the services, and the package manager's launch
 * intent names the activity to build. For a preference activity, each top-level preference is
 * printed with its title, its state and whether it is disabled. The torch state and the running
 * services follow.
 */
package be.mirenia.powertorch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric creates App from the manifest as Android would, the
 * system part starts the services that the app asks for, the launcher opens its activity, and
 * what the screen shows is printed. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AndroidSystem system = new AndroidSystem();
        system.run();

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup brings the activity to resumed and visible; the run that follows lets any services
        // it starts come up before anything is printed.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        system.run();

        System.out.println(activity.getTitle() + " (" + activityClass.getSimpleName() + ")");
        if (activity instanceof PreferenceActivity) {
            PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                System.out.println("  " + describe(screen.getPreference(i)));
            }
        }
        System.out.println("Torch: " + (AndroidSystem.camera().isTorchOn() ? "lit" : "off"));
        System.out.println("Running services: " + String.join(", ", system.runningServices()));
        // Destroys the services so that their onDestroy runs before the test runner ends.
        system.shutDown();
    }

    private static String describe(Preference preference) {
        String state = "";
        if (preference instanceof TwoStatePreference) {
            state = ((TwoStatePreference) preference).isChecked() ? "on" : "off";
        } else if (preference instanceof ListPreference) {
            // getEntry may be null when the stored value matches no entry; valueOf then prints
            // null.
            state = String.valueOf(((ListPreference) preference).getEntry());
        }
        return preference.getTitle() + ": " + state + (preference.isEnabled() ? "" : " (disabled)");
    }
}
