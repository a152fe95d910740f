/*
 * Tests the PtPreferences settings activity by building it with Robolectric and acting as a user
 * would. tap finds a preference's row in the root adapter and clicks it, and chooseMenuItem fills
 * a free-standing menu through onCreateOptionsMenu and selects an item. After each action,
 * system.run lets services and broadcasts settle. The strobe is the exception: it never lets the
 * looper idle, so runTasks steps it one task at a time. Checks cover the switches following the
 * torch, the strobe consent dialog, the power button option, and the feedback and about items.
 */
package be.mirenia.powertorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsScreenTest extends StartedApp {

    /**
     * Set by open; every helper below reads it, so each test calls open first.
     */
    private ActivityController<PtPreferences> screen;

    private void open() {
        screen = Robolectric.buildActivity(PtPreferences.class).setup();
        system.run();
    }

    private TwoStatePreference preference(String key) {
        return (TwoStatePreference) screen.get().findPreference(key);
    }

    /** Taps the preference's row, as a user does; the looper is left to the caller. */
    private void tap(String key) {
        PreferenceScreen root = screen.get().getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares by identity with the preference found by key; a key that has no row clicks
            // nothing.
            if (rows.getItem(i) == root.findPreference(key)) {
                screen.get().getListView().performItemClick(null, i, rows.getItemId(i));
            }
        }
    }

    /** Inflates the options menu as the window does, and chooses one of its items. */
    private void chooseMenuItem(int id) {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(screen.get(), null).getMenu();
        screen.get().onCreateOptionsMenu(menu);
        screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    @Test
    public void switchesFollowTheTorchWhileShownAndOnResume() {
        open();
        TorchService.startTorch(TorchService.TorchMode.TORCH);
        system.run();
        assertTrue(preference("torch_switch").isChecked());
        assertFalse(preference("strobe_switch").isChecked());

        // While paused, the screen must keep its old switch state even though the torch stops;
        // only resume brings it up to date.
        screen.pause();
        TorchService.stopTorch();
        system.run();
        assertTrue(preference("torch_switch").isChecked());
        screen.resume();
        assertFalse(preference("torch_switch").isChecked());
    }

    @Test
    public void torchSwitchLightsAndDarkensTheTorch() {
        open();
        tap("torch_switch");
        system.run();
        assertTrue(lit());
        assertTrue(preference("torch_switch").isChecked());
        // broadcastActions lists every broadcast since the test began, so contains shows only that
        // STARTED was sent at some point.
        assertTrue(broadcastActions().contains(TorchService.TorchBroadcast.STARTED));

        tap("torch_switch");
        system.run();
        assertFalse(lit());
        assertFalse(preference("torch_switch").isChecked());
        assertTrue(broadcastActions().contains(TorchService.TorchBroadcast.STOPPED));
    }

    @Test
    public void strobeWithoutConsentShowsTheWarningAndConsentIsOnlyStored() {
        open();
        tap("strobe_switch");
        system.run();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.strobe_warning_title), shadowOf(warning).getTitle().toString());
        assertFalse(preference("strobe_switch").isChecked());

        // Accepting only stores the consent: the switch stays off and the torch dark until a later
        // tap.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.run();
        assertTrue(TorchSettings.isStrobeConsented());
        assertFalse(preference("strobe_switch").isChecked());
        assertFalse(lit());
    }

    @Test
    public void strobeWarningCancelStoresNothing() {
        open();
        tap("strobe_switch");
        system.run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        system.run();
        assertFalse(TorchSettings.isStrobeConsented());
    }

    @Test
    public void strobeWithConsentFlashesUntilSwitchedOff() {
        // Consent is granted before open, so the tap starts the strobe directly with no dialog.
        PtPreferences.grantStrobeConsent();
        open();
        tap("strobe_switch");
        boolean seenLit = false;
        boolean seenDark = false;
        // system.run would not return while the strobe keeps posting, so twelve single tasks are
        // run, and both a lit and a dark state must be seen among them.
        for (int i = 0; i < 12; i++) {
            runTasks(1);
            seenLit |= lit();
            seenDark |= !lit();
        }
        assertTrue(seenLit && seenDark);
        assertTrue(preference("strobe_switch").isChecked());

        tap("strobe_switch");
        system.run();
        assertFalse(lit());
        assertFalse(TorchService.isTorchOn());
        assertFalse(preference("strobe_switch").isChecked());
    }

    @Test
    public void withoutAFlashTheStrobeIsNotTakenAsLitAndStoppingItDoesNotCrash() {
        // With no flash, the camera's characteristics report no flash unit; the strobe must then
        // neither count as on nor broadcast STARTED.
        AndroidSystem.camera().removeFlash();
        PtPreferences.grantStrobeConsent();
        open();
        tap("strobe_switch");
        system.run();
        assertFalse(TorchService.isTorchOn());
        assertFalse(broadcastActions().contains(TorchService.TorchBroadcast.STARTED));

        tap("strobe_switch");
        system.run();
        assertFalse(TorchService.isTorchOn());
    }

    @Test
    public void powerButtonOptionStartsAndStopsPbServiceAndEnablesIgnoreWhenCharging() {
        open();
        assertTrue(screen.get().findPreference("ignorewhencharging_preference").isEnabled());

        // The option is on at start, so the first tap turns it off: PbService is gone, its
        // receiver is unregistered and the charging option is disabled; the second tap restores
        // all three.
        tap("powerbutton_preference");
        system.run();
        assertEquals(null, system.service(PbService.class));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PbService.receiverAction)).isEmpty());
        assertFalse(screen.get().findPreference("ignorewhencharging_preference").isEnabled());

        tap("powerbutton_preference");
        system.run();
        assertNotNull(system.service(PbService.class));
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(PbService.receiverAction)).size());
        assertTrue(screen.get().findPreference("ignorewhencharging_preference").isEnabled());
    }

    @Test
    public void pbServiceStopsItselfWhenCreatedWithTheOptionOff() {
        // shutDown first so that PbService is not already running; created with the option off, it
        // must stop itself, which run detects through isStoppedBySelf and destroys.
        system.shutDown();
        prefs().edit().putBoolean("powerbutton_preference", false).commit();
        app.startService(new Intent(app, PbService.class));
        system.run();
        assertEquals(null, system.service(PbService.class));
        open();
        assertFalse(screen.get().findPreference("ignorewhencharging_preference").isEnabled());
    }

    @Test
    public void feedbackSendsAMailWithTheDeviceInfoOrShowsTheError() {
        open();
        chooseMenuItem(R.id.action_feedback);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));

        // checkActivities(true) makes startActivity fail for an intent that no activity resolves,
        // which leads to the error toast.
        shadowOf(app).checkActivities(true);
        chooseMenuItem(R.id.action_feedback);
        assertEquals("Error: unable to start mail client.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheDialogWithLinks() {
        open();
        chooseMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.about_dlg_title), shadowOf(about).getTitle().toString());
        TextView message = about.findViewById(android.R.id.message);
        // getUrls counts the link spans in the message, so the about text must carry at least two
        // links.
        assertTrue(message.getUrls().length >= 2);
    }
}
