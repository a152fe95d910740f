/*
 * Turns launcher app shortcuts into torch commands. The nested Receiver publishes the dynamic
 * shortcuts, each an explicit intent back to this activity carrying an action, and onCreate maps
 * that action onto TorchService's static start and stop calls. The activity sets no content view
 * and finishes itself on every path. Those torch calls go through TorchService's live instance, so
 * they do nothing while that service is not running.
 */
package be.mirenia.powertorch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Activity to run a command based on an intent received.
 */
public class ShortcutActivity extends Activity {

    /**
     * Runs the command named by the launching intent's action and then finishes; a missing or
     * unrecognised action runs nothing.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The try/finally makes every early return still reach finish(), so the activity never
        // stays open after handling its command.
        try {
            if (this.getIntent().getAction() == null) {
                return;
            }

            String action = this.getIntent().getAction();
            int newMode = TorchService.TorchMode.TORCH;

            // NOTE: this must be synchronized with the IDs in Receiver.onReceive
            switch (action) {
                // Torch toggle: only a torch that is on in TORCH mode is switched off; otherwise,
                // including while strobing, startTorch switches to steady TORCH mode.
                case "be.mirenia.powertorch.ACTION_TOGGLE_TORCH":
                    if (TorchService.isInMode(TorchService.TorchMode.TORCH)) {
                        TorchService.stopTorch();
                        return;
                    }
                    newMode = TorchService.TorchMode.TORCH;
                    break;
                case "be.mirenia.powertorch.ACTION_STOP_TORCH":
                    TorchService.stopTorch();
                    return;
                // Strobe toggle follows the same rule: strobe on means stop, while off or steady
                // torch both start strobe.
                case "be.mirenia.powertorch.ACTION_TOGGLE_STROBE":
                    if (TorchService.isInMode(TorchService.TorchMode.STROBE)) {
                        TorchService.stopTorch();
                        return;
                    }
                    newMode = TorchService.TorchMode.STROBE;
                    break;
                default:
                    return;
            }
            // Reached only by the two toggle cases that break out of the switch; every other path
            // has already returned.
            TorchService.startTorch(newMode);
        } finally {
            finish();
        }
    }

    /**
     * Publishes the dynamic launcher shortcuts, each built from an explicit intent to
     * ShortcutActivity whose action picks the command that onCreate runs.
     */
    public static class Receiver extends BroadcastReceiver {

        @TargetApi(Build.VERSION_CODES.N_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            // ShortcutManager exists only from API 25 (N_MR1), so older devices get no shortcuts
            // at all.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                return;
            }

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return;
            }
            Intent toggleIntent = new Intent(context, ShortcutActivity.class);
            toggleIntent.setAction("be.mirenia.powertorch.ACTION_TOGGLE_TORCH");
            ShortcutInfo toggle = new ShortcutInfo.Builder(context, "start_torch_id")
                    .setShortLabel(context.getString(R.string.toggle_torch))
                    .setLongLabel(context.getString(R.string.toggle_torch_long))
                    .setIcon(Icon.createWithResource(context, R.drawable.torch_flashlight))
                    .setIntent(toggleIntent)
                    .build();
            Intent strobeIntent = new Intent(context, ShortcutActivity.class);
            strobeIntent.setAction("be.mirenia.powertorch.ACTION_TOGGLE_STROBE");
            ShortcutInfo strobe = new ShortcutInfo.Builder(context, "strobe_torch_id")
                    .setShortLabel(context.getString(R.string.toggle_strobe))
                    .setLongLabel(context.getString(R.string.toggle_strobe_long))
                    .setIcon(Icon.createWithResource(context, R.drawable.torch_strobe))
                    .setIntent(strobeIntent)
                    .build();
            Intent stopIntent = new Intent(context, ShortcutActivity.class);
            stopIntent.setAction("be.mirenia.powertorch.ACTION_STOP_TORCH");
            ShortcutInfo stop = new ShortcutInfo.Builder(context, "stop_torch_id")
                    .setShortLabel(context.getString(R.string.stop_torch))
                    .setLongLabel(context.getString(R.string.stop_torch_long))
                    .setIcon(Icon.createWithResource(context, R.drawable.torch_off))
                    .setIntent(stopIntent)
                    .build();
            // NOTE: consider setting disabled shortcuts when consent is revoked
            if (TorchSettings.isStrobeConsented()) {
                // setDynamicShortcuts replaces the whole dynamic set, so a later run without
                // consent drops a strobe shortcut published earlier; entries are listed stop,
                // toggle, strobe.
                shortcutManager.setDynamicShortcuts(Arrays.asList(stop, toggle, strobe));
            } else {
                shortcutManager.setDynamicShortcuts(Arrays.asList(stop, toggle));
            }
        }
    }
}
