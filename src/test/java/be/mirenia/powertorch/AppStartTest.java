/*
 * Checks what the app's start leaves behind once StartedApp has run the system. TorchService and
 * PbService must be running in that order. Their repeating alarms must target exactly those two
 * services on elapsed realtime every 60000 ms, and a boot receiver must come from the manifest. A
 * second test checks that colours and drawables resolve by id.
 */
package be.mirenia.powertorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppStartTest extends StartedApp {

    @Test
    public void appStartsTorchAndPbServiceWithRepeatingKeepAliveAlarms() {
        // runningServices gives simple names in creation order, so this also checks that
        // TorchService is created before PbService.
        assertEquals(List.of("TorchService", "PbService"), system.runningServices());

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Each alarm's target is read from the intent saved in its PendingIntent and compared as a
        // set of class names.
        assertEquals(Set.of(TorchService.class.getName(), PbService.class.getName()), alarms.stream()
                .map(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
                .collect(Collectors.toSet()));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
            assertEquals(60000L, alarm.interval);
        }
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).stream()
                .anyMatch(receiver -> receiver instanceof App.BootCompletedReceiver));
    }

    @Test
    public void appCompatResourcesGivesColoursAndDrawablesById() {
        assertEquals(Color.BLACK, AppCompatResources.getColorStateList(app, android.R.color.black).getDefaultColor());
        Drawable off = AppCompatResources.getDrawable(app, R.drawable.torch_off);
        assertEquals(R.drawable.torch_off, shadowOf(off).getCreatedFromResId());
    }
}
