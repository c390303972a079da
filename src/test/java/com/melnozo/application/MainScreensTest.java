/*
 * Exercises the main screen's flows under Robolectric. These cover selection and the action mode
 * count, backups that run when their alarm fires, and rerunning, removing and cancelling tasks.
 * Further tests cover the failure dialog, back to exit, the share prompt, restores from device
 * storage including the SMS default-app switch, and an SD card destination. setUp resets
 * singletons and providers, then builds one MainActivity held in fields that every helper reads.
 * Before each row lookup the helpers idle the main looper and repopulate the list, so assertions
 * see rows rebuilt by the last action.
 */
package com.melnozo.application;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.CallLog;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melnozo.application.activities.MainActivity;
import com.melnozo.application.activities.RestoreActivity;
import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.tasks.Task;
import com.melnozo.model.tasks.TaskStatuses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.registerProviders();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private ListView list() {
        // Each call idles and repopulates, so the rows reflect the last click; callers fetch the
        // list again rather than holding on to row views.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    private CheckBox box(int row) {
        return (CheckBox) list().getChildAt(row).findViewById(R.id.checkbox_item_select);
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private ActionMode actionMode() {
        // Read by reflection from the activity; its title carries the count of selected items, as
        // in "4 selected".
        return TestSupport.field(activity, "actionMode");
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the button's handler and anything it posted finish before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void insertCall(String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        values.put(CallLog.Calls.DATE, 1000L);
        values.put(CallLog.Calls.DURATION, 10L);
        activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /** Fires the next alarm, as the system would, and waits for the task it starts to end. */
    private Task fireAndAwait(TaskStatuses status) throws InterruptedException {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The looper is idled before the last task is read, so work the alarm posted to the main
        // thread has run first.
        ShadowLooper.idleMainLooper();
        Task task = TestSupport.lastTask();
        TestSupport.await(() -> task.getLastStatus() == status);
        return task;
    }

    @Test
    public void backupScreenSelectionFollowsGroupsAndCountsItems() {
        View bottom = activity.findViewById(R.id.bottom_button);
        assertEquals(0, bottom.getLayoutParams().height);

        // Clicking the DATA header checks it and its four items, rows 0 to 4, yet the title says
        // 4: the header itself is not counted.
        list().getChildAt(0).performClick();
        for (int row = 0; row <= 4; row++) {
            assertTrue(box(row).isChecked());
        }
        assertEquals("4 selected", actionMode().getTitle().toString());
        assertTrue(bottom.getLayoutParams().height != 0);

        // Unchecking Messages, row 2, also unchecks the DATA header, and the count drops from 4 to
        // 3.
        list().getChildAt(2).performClick();
        assertFalse(box(0).isChecked());
        assertFalse(box(2).isChecked());
        assertEquals("3 selected", actionMode().getTitle().toString());

        activity.onActionItemClicked(actionMode(), new RoboMenuItem(R.id.select_all));
        assertEquals("7 selected", actionMode().getTitle().toString());

        actionMode().finish();
        assertEquals(0, bottom.getLayoutParams().height);
        assertFalse(box(1).isChecked());
    }

    /**
     * Shared start of several tests: it inserts one call, selects the Calls row (row 3), starts
     * the backup, fires its alarm and returns the task once it has succeeded.
     */
    private Task backUpCalls() throws InterruptedException {
        insertCall("5550001");
        list().getChildAt(3).performClick();
        activity.findViewById(R.id.bottom_button).performClick();
        ShadowLooper.idleMainLooper();
        return fireAndAwait(TaskStatuses.SUCCESS);
    }

    @Test
    public void startedBackupRunsFromItsAlarmAndShowsItsLastRun() throws Exception {
        Task task = backUpCalls();

        // Starting a backup switches to navigation index 2, whose row 0 is the new task.
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        // The backup went to device storage, as the row summary also shows, under
        // MelnoZo/Device/Data in external storage.
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "MelnoZo/Device/Data/Call/Call").isFile());
        assertTrue(text(0, R.id.label_task_info).startsWith("Done "));
        assertTrue(text(0, R.id.label_task_summ).contains("Device storage"));

        activity.getSupportActionBar().setSelectedNavigationItem(0);
        // Back on the backup tab, the Calls row now shows when it was last backed up.
        assertTrue(text(3, R.id.label_item_backup_info).startsWith("Last backup:"));
        assertEquals(task.getLastExecutionTime(), ((com.melnozo.model.tasks.BackupTask) task).getParams().getScheduler().getLastExecutionTime());
    }

    @Test
    public void selectedTasksRunAgain() throws Exception {
        Task task = backUpCalls();
        java.util.Date first = task.getLastExecutionTime();
        // The pause makes the rerun's time strictly later than the first, since Date counts in
        // milliseconds.
        Thread.sleep(5);

        // Row 0 of the task tab is the backup, and the bottom button reruns it. No alarm is fired
        // here, so the test expects the rerun to start from the button itself.
        list().getChildAt(0).performClick();
        assertEquals("1 selected", actionMode().getTitle().toString());
        activity.findViewById(R.id.bottom_button).performClick();
        TestSupport.await(() -> task.getLastStatus() == TaskStatuses.SUCCESS && task.getLastExecutionTime().after(first));
    }

    @Test
    public void selectedTasksAreRemovedAfterConfirmation() throws Exception {
        backUpCalls();

        list().getChildAt(0).performClick();
        activity.onActionItemClicked(actionMode(), new RoboMenuItem(R.id.remove_task));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, PersistentTaskManager.getInstance().listTask().size());
        assertEquals(0, list().getCount());
    }

    @Test
    public void runningBackupIsCancelledFromItsRow() throws Exception {
        com.melnozo.model.tasks.BackupTask task = (com.melnozo.model.tasks.BackupTask) backUpCalls();
        // Caught mid-run: running, with its thread not yet at the next cancel check.
        task.getObservers().clear();
        // Clearing the observers drops those left from the finished run; the task adapter, read by
        // reflection, is registered again so the row follows the status changes that come next.
        task.setStatus(TaskStatuses.RUNNING);
        task.registerObserver(TestSupport.field(activity, "taskAdapter"));

        list().getChildAt(0).findViewById(R.id.item_cancel).performClick();
        // After the confirmation the cancel flag is set and the row reads Cancelling…, before the
        // task has run to a check.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(task.isCancel());
        assertEquals("Cancelling…", text(0, R.id.label_task_info));

        // Running the task on the test thread lets it reach its cancel check, after which it ends
        // CANCELED and the row shows Cancelled.
        task.run();
        assertEquals(TaskStatuses.CANCELED, task.getLastStatus());
        assertTrue(text(0, R.id.label_task_info).startsWith("Cancelled"));
    }

    @Test
    public void failedTaskRowOpensADialogTitledByItsErrorKey() throws Exception {
        java.io.File blocker = new java.io.File(Environment.getExternalStorageDirectory(), "MelnoZo");
        blocker.getParentFile().mkdirs();
        // A plain file named MelnoZo takes the place of the backup folder, so the backup cannot
        // create its directory and ends with ERROR.
        assertTrue(blocker.createNewFile());
        insertCall("5550001");
        list().getChildAt(3).performClick();
        activity.findViewById(R.id.bottom_button).performClick();
        fireAndAwait(TaskStatuses.ERROR);

        TextView info = (TextView) list().getChildAt(0).findViewById(R.id.label_task_info);
        assertTrue(info.getText().toString().startsWith("Failed"));
        info.performClick();
        AlertDialog dialog = dialog();
        assertEquals("The file could not be created", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void backOnceWarnsAndTwiceLeaves() {
        activity.onBackPressed();
        assertEquals("Press back again to exit", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareDialogShowsOnTheTenthLaunch() {
        // The activity built in setUp is the first launch, so the loop starts at 2 and nine more
        // builds reach the tenth, which shows the Share dialog.
        for (int launch = 2; launch <= 10; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("Share", shadowOf(dialog).getTitle().toString());
    }

    /** Chooses device storage on the Restore tab and opens the archive list it leads to. */
    private RestoreActivity openRestore() throws InterruptedException {
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        // The Restore tab has three rows; row 1 is device storage, and clicking it starts
        // RestoreActivity for a result.
        assertEquals(3, list().getCount());
        list().getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, started).setup().get();
        ListView archives = (ListView) restore.findViewById(android.R.id.list);
        // Archives load asynchronously: the wait runs until the adapter is set and lists at least
        // one, then the rows are created.
        TestSupport.await(() -> archives.getAdapter() != null && archives.getAdapter().getCount() > 0);
        shadowOf(archives).populateItems();
        return restore;
    }

    private int calls() {
        try (Cursor c = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void restoreFromDeviceStorageRunsAsATask() throws Exception {
        backUpCalls();
        activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

        RestoreActivity restore = openRestore();
        ListView archives = (ListView) restore.findViewById(android.R.id.list);
        assertEquals(2, archives.getCount());
        archives.getChildAt(1).performClick();
        restore.findViewById(R.id.bottom_button).performClick();
        assertTrue(restore.isFinishing());

        // The intent that started RestoreActivity is passed back as the request, so the result is
        // matched to it; Robolectric does not deliver it by itself.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), android.app.Activity.RESULT_OK,
                shadowOf(restore).getResultIntent());
        // The pause and resume lets the activity act on the result; it then switches to the task
        // tab, and the restore runs when its alarm is fired.
        controller.pause().resume();
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        fireAndAwait(TaskStatuses.SUCCESS);
        assertEquals(1, calls());
    }

    @Test
    public void removeActionDeletesTheSelectedArchives() throws Exception {
        backUpCalls();
        RestoreActivity restore = openRestore();
        ListView archives = (ListView) restore.findViewById(android.R.id.list);
        archives.getChildAt(1).performClick();
        restore.onActionItemClicked(TestSupport.field(restore, "actionMode"), new RoboMenuItem(R.id.remove_archive));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        java.io.File archive = new java.io.File(Environment.getExternalStorageDirectory(), "MelnoZo/Device/Data/Call");
        // Both the folder's removal and the emptied list are awaited rather than asserted, since
        // they may come after the click returns.
        TestSupport.await(() -> !archive.exists());
        TestSupport.await(() -> archives.getAdapter().getCount() == 0);
    }

    @Test
    public void messagesRestoreSwitchesTheDefaultSmsAppAndBack() throws Exception {
        ContentValues sms = new ContentValues();
        sms.put("address", "5550001");
        sms.put("type", 1);
        sms.put("date", 1000L);
        sms.put("body", "Hello");
        // One inbox message, type 1, is inserted and then backed up from the Messages row, row 2.
        activity.getContentResolver().insert(android.net.Uri.parse("content://sms"), sms);
        list().getChildAt(2).performClick();
        activity.findViewById(R.id.bottom_button).performClick();
        fireAndAwait(TaskStatuses.SUCCESS);
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");

        RestoreActivity restore = openRestore();
        ((ListView) restore.findViewById(android.R.id.list)).getChildAt(1).performClick();
        restore.findViewById(R.id.bottom_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), android.app.Activity.RESULT_OK,
                shadowOf(restore).getResultIntent());
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());

        // The run leads to an Attention dialog; the wait polls until it is on screen.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() != null && "Attention".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        // The negative button leads to a request to make this app the default SMS app, which the
        // test approves.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent makeDefault = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, makeDefault.getAction());
        assertEquals(activity.getPackageName(), makeDefault.getStringExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        shadowOf(activity).receiveResult(makeDefault, android.app.Activity.RESULT_OK, null);

        // Once approved, the app asks to give the default back to the earlier package; approving
        // that too lets the task succeed.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent switchBack = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.messaging", switchBack.getStringExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        shadowOf(activity).receiveResult(switchBack, android.app.Activity.RESULT_OK, null);
        Task task = TestSupport.lastTask();
        TestSupport.await(() -> task.getLastStatus() == TaskStatuses.SUCCESS);
    }

    @Test
    public void backupGoesToTheSdCardWhenOneIsPresent() throws Exception {
        // A removable, mounted volume is added, and a new MainActivity is built after it so that
        // instance sees the card; the activity field now points at it, so every helper acts on the
        // new instance.
        java.io.File card = new java.io.File(activity.getExternalCacheDir().getParent(), "sdcard1");
        shadowOf(activity.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("sdcard1", card, "SD card", android.os.Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        backUpCalls();
        assertTrue(new java.io.File(card, "MelnoZo/Device/Data/Call/Call").isFile());
        assertTrue(text(0, R.id.label_task_summ).contains("SD card"));
    }

    @Test
    public void shareDialogShowsSevenDaysAfterInstall() {
        // An install date eight days back passes the seven-day mark the test name gives, so the
        // next launch shows the Share dialog.
        activity.getSharedPreferences("ShareSanta", 0).edit()
                .putLong("santa_install_date", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Share", shadowOf(dialog()).getTitle().toString());
    }
}
