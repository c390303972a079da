/*
 * Drives BackupOptionsActivity under Robolectric and checks that its radios, schedule spinner,
 * dialogs and switches write through to the shared BackupOptions singleton. Every test begins with
 * reset singletons and a freshly set up activity. Tests that need other device state, such as a
 * mounted SD card, a purchased premium item or an account, set it up first and then start a new
 * activity so the screen sees it. After each interaction the main looper is drained, so dialogs
 * and posted updates exist before any assertion.
 */
package com.melnozo.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.storage.StorageManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnozo.application.activities.BackupOptionsActivity;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.application.utils.BillingManager;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.ScheduleOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupOptionsActivityTest {

    /**
     * Reassigned by tests that restart the screen; the helpers always read from the current one.
     */
    private BackupOptionsActivity activity;

    @Before
    public void setUp() {
        // Resetting the shared singletons first keeps options chosen in one test from leaking into
        // the next.
        TestSupport.resetSingletons();
        activity = start().get();
    }

    private ActivityController<BackupOptionsActivity> start() {
        ActivityController<BackupOptionsActivity> controller = Robolectric.buildActivity(BackupOptionsActivity.class).setup();
        // setup runs create, start and resume; draining the looper afterwards lets work posted
        // during startup finish before views are read.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private RadioButton radio(int id) {
        return (RadioButton) activity.findViewById(id);
    }

    /**
     * The tests use positions 1, 2 and 3, asserted to lead to the premium prompt when unpaid, to
     * DAILY and to WEEKLY.
     */
    private void choose(int position) {
        ((Spinner) activity.findViewById(R.id.schedule_spinner)).setSelection(position);
        // The selection listener is reached through the looper, so no dialog is open until the
        // looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        // Returns whichever dialog was shown last, so the caller must have triggered the wanted
        // dialog just before.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicking the dialog's button runs its listener; idling lets any follow-up changes to the
        // screen take effect.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String note() {
        return ((TextView) activity.findViewById(R.id.label_schedule_note)).getText().toString();
    }

    @Test
    public void destinationRadiosStayExclusiveWithoutSdCardRow() {
        // With no removable volume mounted, the SD card row is absent.
        assertNull(activity.findViewById(R.id.id_from_sd_card));
        // Choosing device storage must set the location and leave the other destination radio
        // unchecked, showing the radios still act as one group without the SD card row.
        radio(R.id.dest_external).performClick();
        assertEquals(Locations.DEVICE_STORAGE, BackupOptions.getInstance().getLocationSelected());
        assertTrue(radio(R.id.dest_external).isChecked());
        assertFalse(radio(R.id.dest_dropbox).isChecked());
    }

    @Test
    public void sdCardRowShowsWhenACardIsPresent() {
        // The card directory sits beside the app's external cache folder so it has a real path. It
        // is registered as removable and mounted, which is what ExternalStorage checks on newer
        // SDK levels.
        File card = new File(TestSupport.app().getExternalCacheDir().getParent(), "sdcard1");
        shadowOf(TestSupport.app().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard1", card, "SD card", android.os.Process.myUserHandle(),
                        android.os.Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Restarted because the storage volumes are read when the screen starts.
        activity = start().get();
        radio(R.id.dest_sd_card).performClick();
        assertEquals(Locations.SD_CARD, BackupOptions.getInstance().getLocationSelected());
        assertFalse(radio(R.id.dest_external).isChecked());
    }

    @Test
    public void dailyDialogSetsTheHourAndCancelPutsTheSpinnerBack() {
        // Accepting the daily dialog with its default hour yields the note "at 00:00".
        choose(2);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ScheduleOptions.DAILY, BackupOptions.getInstance().getScheduler().getSelectedOption());
        assertEquals("at 00:00", note());

        // Cancelling the weekly dialog must put the spinner back on daily and leave the schedule
        // as it was.
        choose(3);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ((Spinner) activity.findViewById(R.id.schedule_spinner)).getSelectedItemPosition());
        assertEquals(ScheduleOptions.DAILY, BackupOptions.getInstance().getScheduler().getSelectedOption());
    }

    @Test
    public void weeklyDialogSetsPeriodDayAndHour() {
        choose(3);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ScheduleOptions.WEEKLY, BackupOptions.getInstance().getScheduler().getSelectedOption());
        // The weekly dialog's defaults for period, day and hour produce every week, Sunday, 00:00.
        assertEquals("Every week on Sunday at 00:00", note());
    }

    @Test
    public void premiumChoicesStayLockedWhenUnpaid() {
        // Without a purchase, a premium schedule choice opens a prompt; declining it leaves the
        // schedule unscheduled.
        choose(1);
        AlertDialog premium = dialog();
        assertTrue(premium.isShowing());
        click(premium, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ScheduleOptions.NOT_SCHEDULED, BackupOptions.getInstance().getScheduler().getSelectedOption());

        CompoundButton doubleProtection = (CompoundButton) activity.findViewById(R.id.double_protection_switch);
        // Turning double protection on while unpaid raises a prompt too; declining must switch it
        // back off and leave the option false.
        doubleProtection.setChecked(true);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(doubleProtection.isChecked());
        assertFalse(BackupOptions.getInstance().isDoubleProtect());
    }

    /**
     * Depth-first search for the first CheckBox in a view tree, used because the data-only box is
     * not looked up by id.
     */
    private static CheckBox firstCheckBox(android.view.View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox found = firstCheckBox(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dataOnlyCheckboxSetsTheOption() {
        // Root access is turned on before the click, and the first CheckBox under the root view is
        // taken to be the data-only box.
        BackupOptions.getInstance().setRootAccess(true);
        firstCheckBox(activity.findViewById(R.id.schedule_spinner).getRootView()).performClick();
        assertTrue(BackupOptions.getInstance().isDataOnly());
    }

    @Test
    public void upSavesTheOptionsAndTheNextStartShowsThem() {
        radio(R.id.dest_external).performClick();
        choose(2);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Pressing Up is the action expected to write backup_options.xml into the cache folder.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(new File(activity.getCacheDir(), "backup_options.xml").isFile());

        // The singletons are cleared and only the saved file is loaded, so the restarted screen
        // can show the earlier choices only if they were written.
        TestSupport.resetSingletons();
        BackupOptions.getInstance().load(new com.melnozo.model.storage.LocalFile(activity.getCacheDir() + "/backup_options.xml"));
        activity = start().get();
        assertTrue(radio(R.id.dest_external).isChecked());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.schedule_spinner)).getSelectedItemPosition());
        assertEquals("at 00:00", note());
    }

    @Test
    public void doubleProtectionStoresTheChosenAccountAndALongPressClearsIt() {
        // Started behind the premium gate: the inventory holds the premium item.
        BillingManager.setPurchasedForTest("premium_features");
        // Adds an account with a cached token for the mail scope, so the activity can obtain a
        // token without prompting.
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(TestSupport.app());
        android.accounts.Account account = new android.accounts.Account("me@gmail.com", "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://mail.google.com/", "token-1");
        // A nonzero last double-protect call, expected to drop to zero when the account is
        // cleared.
        com.melnozo.model.utils.BackupItems.getInstance().setLastDoubleProtectCall(7);
        activity = start().get();

        ((CompoundButton) activity.findViewById(R.id.double_protection_switch)).setChecked(true);
        // Idling lets the account and token lookup finish before preferences and the label are
        // checked.
        ShadowLooper.idleMainLooper();
        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(BackupOptions.getInstance().isDoubleProtect());
        assertEquals("me@gmail.com", preferences.getString("oauth2_user", null));
        assertEquals("token-1", preferences.getString("oauth2_token", null));
        assertEquals("me@gmail.com", ((TextView) activity.findViewById(R.id.label_double_protection_info)).getText().toString());

        // A long press on the info row must clear both stored values, reset the last call counter
        // and turn the switch off.
        activity.findViewById(R.id.id_double_protect_info).performLongClick();
        assertFalse(preferences.contains("oauth2_user"));
        assertFalse(preferences.contains("oauth2_token"));
        assertEquals(0, com.melnozo.model.utils.BackupItems.getInstance().getLastDoubleProtectCall());
        assertFalse(((CompoundButton) activity.findViewById(R.id.double_protection_switch)).isChecked());

        // A token that cannot be had turns double protection off again.
        accounts.invalidateAuthToken("com.google", "token-1");
        ((CompoundButton) activity.findViewById(R.id.double_protection_switch)).setChecked(true);
        // Idling lets the failed token request return before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(BackupOptions.getInstance().isDoubleProtect());
        assertFalse(((CompoundButton) activity.findViewById(R.id.double_protection_switch)).isChecked());
    }
}
