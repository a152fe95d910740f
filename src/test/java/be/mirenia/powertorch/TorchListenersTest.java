/*
 * Starts and stops the torch by broadcasting the app's start and stop actions, then reads what the
 * listeners did through Robolectric shadows. These are notification 1 and its action buttons, the
 * vibrator's last call, the auto-off alarm found by its stop action, and a widget created through
 * the shadow AppWidgetManager. Preferences are changed with commit between broadcasts to try each
 * mode.
 */
package be.mirenia.powertorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;

/** What listens to TORCH_STARTED and TORCH_STOPPED: notification, vibration, auto-off, widget. */
public class TorchListenersTest extends StartedApp {

    private static final String START_TORCH = "be.mirenia.powertorch.ACTION_START_TORCH";
    private static final String STOP_TORCH = "be.mirenia.powertorch.ACTION_STOP_TORCH";

    private Notification notification() {
        // Notification id 1; null once it has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private List<String> buttons() {
        return Arrays.stream(notification().actions).map(action -> action.title.toString()).collect(Collectors.toList());
    }

    private Notification.Action button(int title) {
        // Finds a button by its shown title; get throws NoSuchElementException if no button has
        // that title.
        return Arrays.stream(notification().actions)
                .filter(action -> action.title.toString().equals(app.getString(title))).findFirst().get();
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationFollowsTheTorchAndIsRemovedAfterAStop() throws Exception {
        broadcast(START_TORCH);
        assertEquals(app.getString(R.string.notification_text_burning), notificationText());
        assertEquals(List.of(app.getString(R.string.flashlight), app.getString(R.string.stop_torch)), buttons());

        // The stop button's PendingIntent is sent as a tap would send it; the notification must
        // then show the stopped text.
        button(R.string.stop_torch).actionIntent.send();
        system.run();
        assertFalse(lit());
        assertEquals(app.getString(R.string.notification_text_stopped), notificationText());
        // Real time passes here; after 3.5 seconds the notification must be gone.
        Thread.sleep(3500);
        assertNull(notification());
    }

    @Test
    public void notificationWithConsentOffersTheStrobeAndItsButtonsSwitchModes() throws Exception {
        PtPreferences.grantStrobeConsent();
        broadcast(START_TORCH);
        assertEquals(List.of(app.getString(R.string.strobe), app.getString(R.string.flashlight),
                app.getString(R.string.stop_torch)), buttons());

        // Taken before the strobe starts and sent afterwards, so it switches straight from strobe
        // to torch mode.
        Notification.Action flashlight = button(R.string.flashlight);
        button(R.string.strobe).actionIntent.send();
        // The strobe keeps the looper busy, so only three tasks run, enough to reach STROBE mode.
        runTasks(3);
        assertTrue(TorchService.isInMode(TorchService.TorchMode.STROBE));
        flashlight.actionIntent.send();
        system.run();
        assertTrue(TorchService.isInMode(TorchService.TorchMode.TORCH));
        assertTrue(lit());
    }

    private static String vibration(ShadowVibrator vibrator) {
        if (!vibrator.isVibrating()) {
            return "still";
        }
        // A repeat index of 0 means a looping pattern; otherwise the one-shot duration is shown.
        return vibrator.getRepeat() == 0 ? "loop " + Arrays.toString(vibrator.getPattern())
                : vibrator.getMilliseconds() + " ms";
    }

    @Test
    public void eachVibrateModeVibratesOnStartAndBuzzesOnStop() {
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        List<String> seen = new ArrayList<>();
        for (String mode : List.of("NONE", "SHORT", "LONG", "CONTINUES")) {
            prefs().edit().putString("vibrate_preference", mode).commit();
            broadcast(START_TORCH);
            seen.add(vibration(vibrator));
            broadcast(STOP_TORCH);
            seen.add(vibration(vibrator));
        }
        // Per mode, start then stop: NONE is still both times, SHORT gives 100 then 50 ms, LONG
        // 400 then 200 ms, and CONTINUES loops [0, 100, 500] and then stops.
        assertEquals(List.of("still", "still", "100 ms", "50 ms", "400 ms", "200 ms",
                "loop [0, 100, 500]", "still"), seen);
    }

    @Test
    public void vibrateModeChangeWhileTheTorchBurnsAppliesAtOnce() {
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        broadcast(START_TORCH);
        assertEquals("100 ms", vibration(vibrator));
        // No broadcast follows, so the preference change alone must switch the running vibration.
        prefs().edit().putString("vibrate_preference", "CONTINUES").commit();
        assertEquals("loop [0, 100, 500]", vibration(vibrator));
        prefs().edit().putString("vibrate_preference", "NONE").commit();
        assertEquals("still", vibration(vibrator));
    }

    private ShadowAlarmManager.ScheduledAlarm autoOffAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(alarm -> STOP_TORCH.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().orElse(null);
    }

    @Test
    public void autoOffAlarmStopsTheTorchAndAStopCancelsIt() throws Exception {
        broadcast(START_TORCH);
        assertTrue(autoOffAlarm() != null);
        broadcast(STOP_TORCH);
        assertNull(autoOffAlarm());

        // Read before the second start; with no timeout set, the alarm must fall exactly 120000
        // ms, two minutes, after this time.
        long now = SystemClock.elapsedRealtime();
        broadcast(START_TORCH);
        ShadowAlarmManager.ScheduledAlarm alarm = autoOffAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 120000, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent stops the torch, and that stop must also cancel the
        // alarm.
        alarm.operation.send();
        system.run();
        assertFalse(lit());
        assertNull(autoOffAlarm());
    }

    @Test
    public void autoOffOfFiveSecondsOrLessSetsNoAlarm() {
        prefs().edit().putString("timeout_preference", "5").commit();
        broadcast(START_TORCH);
        assertNull(autoOffAlarm());
        assertNull(system.service(TimeoutService.class));
    }

    @Test
    public void widgetShowsTheTorchStateAndItsTapTogglesTheTorch() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget runs the provider's update; run then lets any service it asks for settle
        // before the icon is read.
        int id = shadowOf(widgets).createWidget(PtWidgetProvider.class, R.layout.widget_layout);
        system.run();
        ImageView icon = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_button);
        assertEquals(R.drawable.widget_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        system.run();
        assertTrue(lit());
        // The view is looked up again because an update replaces the widget's views.
        icon = shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_button);
        assertEquals(R.drawable.widget_flashlight, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        system.run();
        assertFalse(lit());
    }
}
