/*
 * Drives PbService through the power menu broadcast it listens for and reads the torch through the
 * camera shadow. A press carries the reason extra; the service's own close broadcasts use the same
 * action without it, which is how they are counted. When the screen is unlocked, a second press
 * lights the torch. On the locked screen, one press toggles it unless charging, a call or a dark
 * screen stops it.
 */
package be.mirenia.powertorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PowerButtonTest extends StartedApp {

    /** The power menu's broadcast, as the system sends it when the power button is held. */
    private void pressPowerButton(String reason) {
        Intent intent = new Intent(PbService.receiverAction);
        if (reason != null) {
            intent.putExtra("reason", reason);
        }
        broadcast(intent);
    }

    /** The broadcasts that close the power menu: its action, without a reason. */
    private long closeBroadcasts() {
        // Counts over every broadcast sent since the test began; the filter leaves out the test's
        // own presses, which carry a reason.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> PbService.receiverAction.equals(intent.getAction()) && !intent.hasExtra("reason"))
                .count();
    }

    private void waitForCloseBroadcasts(long count) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds in all, because the locked path's
        // second close broadcast arrives later in real time.
        for (int i = 0; i < 100 && closeBroadcasts() < count; i++) {
            Thread.sleep(20);
        }
    }

    private void lockScreen() {
        // Sets what KeyguardManager reports as restricted input mode, which these tests use as a
        // locked screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
    }

    /** A press on the locked screen sends its second close broadcast 200 ms later; it is let go here. */
    @After
    public void waitForTheDelayedCloseBroadcast() throws InterruptedException {
        Thread.sleep(300);
    }

    @Test
    public void twoPressesWhileUnlockedLightTheTorchAndOneTurnsItOff() {
        // Unlocked: the first press lights nothing, the second lights the torch and sends one
        // close broadcast, so the count goes from 0 to 1.
        pressPowerButton("globalactions");
        assertFalse(lit());
        pressPowerButton("globalactions");
        assertTrue(lit());
        assertEquals(1, closeBroadcasts());

        // A single press while lit darkens the torch and adds the second close broadcast.
        pressPowerButton("globalactions");
        assertFalse(lit());
        assertEquals(2, closeBroadcasts());
    }

    @Test
    public void pressesWithoutTheReasonOrWithAnotherDoNothing() {
        pressPowerButton(null);
        pressPowerButton(null);
        pressPowerButton("homekey");
        pressPowerButton("homekey");
        assertFalse(lit());
    }

    @Test
    public void pressOnTheLockedScreenTogglesTheTorchAndClosesTheMenuTwice() throws Exception {
        lockScreen();
        pressPowerButton("globalactions");
        assertTrue(lit());
        waitForCloseBroadcasts(2);
        assertEquals(2, closeBroadcasts());

        pressPowerButton("globalactions");
        assertFalse(lit());
    }

    @Test
    public void pressWithinThreeSecondsOfAnUnlockTakesTheLockedScreenPath() {
        // ACTION_USER_PRESENT marks an unlock; with no lock set, one press still lights the torch
        // as on the locked screen.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        pressPowerButton("globalactions");
        assertTrue(lit());
    }

    @Test
    public void lockedScreenPressWhileChargingTogglesOnlyWhenNotIgnored() {
        lockScreen();
        // A sticky battery broadcast plugged to AC counts as charging; with the
        // ignore-when-charging option untouched, the press changes nothing and sends no close
        // broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        pressPowerButton("globalactions");
        assertFalse(lit());
        assertEquals(0, closeBroadcasts());

        // commit writes at once, so the next press already sees the option off.
        prefs().edit().putBoolean("ignorewhencharging_preference", false).commit();
        pressPowerButton("globalactions");
        assertTrue(lit());
    }

    @Test
    public void lockedScreenPressInACallOnlyClosesTheMenu() {
        lockScreen();
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        pressPowerButton("globalactions");
        assertFalse(lit());
        // Compared with at least one because the locked path's second close broadcast may not have
        // arrived yet.
        assertTrue(closeBroadcasts() >= 1);
    }

    @Test
    public void lockedScreenPressWithTheScreenOffDoesNothing() {
        lockScreen();
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        pressPowerButton("globalactions");
        assertFalse(lit());
        assertEquals(0, closeBroadcasts());
    }

    @Test
    public void taskRemovedTurnsTheTorchOffAndRestartsPbServiceTwoSecondsLater() throws Exception {
        TorchService.startTorch(TorchService.TorchMode.TORCH);
        system.run();
        // Read before onTaskRemoved; the restart alarm must be set for exactly this time plus 2000
        // ms.
        long now = SystemClock.elapsedRealtime();
        system.service(PbService.class).onTaskRemoved(new Intent());
        system.run();
        assertFalse(lit());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The restart alarm is the one with interval 0, which sets it apart from the repeating
        // keep-alive alarms set at app start.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.interval == 0).findFirst().get();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.type);
        assertEquals(now + 2000, restart.triggerAtTime);

        // PbService is stopped first, so only the sent restart PendingIntent can bring it back.
        app.stopService(new Intent(app, PbService.class));
        system.run();
        assertNull(system.service(PbService.class));
        restart.operation.send();
        system.run();
        assertNotNull(system.service(PbService.class));
    }
}
