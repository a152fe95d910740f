/*
 * Checks the dynamic launcher shortcuts and ShortcutActivity, which runs one torch action per
 * intent and then finishes. The broadcasts sent here make the shortcut receiver republish the set,
 * which gains the strobe entry only after consent.
 */
package be.mirenia.powertorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShortcutsTest extends StartedApp {

    /**
     * Ids are collected as a set, so the order of publishing does not matter.
     */
    private Set<String> shortcuts() {
        return app.getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .map(ShortcutInfo::getId).collect(Collectors.toSet());
    }

    @Test
    public void receiverPublishesStopAndToggleAndStrobeOnlyWithConsent() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(Set.of("stop_torch_id", "start_torch_id"), shortcuts());

        PtPreferences.grantStrobeConsent();
        // STOPPED, sent here by the test while the torch is dark, is enough to make the receiver
        // publish again.
        broadcast(TorchService.TorchBroadcast.STOPPED);
        assertEquals(Set.of("stop_torch_id", "start_torch_id", "strobe_torch_id"), shortcuts());
    }

    /** Opens ShortcutActivity as a launcher shortcut does; it must finish whatever it ran. */
    private void runShortcut(String action) {
        assertTrue(Robolectric.buildActivity(ShortcutActivity.class, new Intent(action)).create().get().isFinishing());
    }

    @Test
    public void shortcutActivityRunsEachActionAndFinishes() {
        runShortcut("be.mirenia.powertorch.ACTION_TOGGLE_TORCH");
        system.run();
        assertTrue(TorchService.isInMode(TorchService.TorchMode.TORCH));
        assertTrue(lit());
        runShortcut("be.mirenia.powertorch.ACTION_TOGGLE_TORCH");
        system.run();
        assertFalse(lit());

        runShortcut("be.mirenia.powertorch.ACTION_TOGGLE_STROBE");
        // The strobe never lets the looper idle, so only three tasks run, enough to enter STROBE
        // mode.
        runTasks(3);
        assertTrue(TorchService.isInMode(TorchService.TorchMode.STROBE));
        runShortcut("be.mirenia.powertorch.ACTION_TOGGLE_STROBE");
        system.run();
        assertFalse(TorchService.isTorchOn());

        runShortcut("be.mirenia.powertorch.ACTION_TOGGLE_TORCH");
        // Toggle and stop run with no looper pass between them; after run the torch must be dark.
        runShortcut("be.mirenia.powertorch.ACTION_STOP_TORCH");
        system.run();
        assertFalse(lit());

        // An unknown action must still finish and leave the torch as it was.
        runShortcut("be.mirenia.powertorch.ACTION_OTHER");
        system.run();
        assertFalse(lit());
    }
}
