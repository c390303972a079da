/*
 * Drives the app's Dropbox paths end to end under Robolectric. The first test chooses Dropbox as
 * the backup destination on the options screen. The second backs up calls, a system setting and
 * the wallpaper to Dropbox, then restores them. answerLink answers each Dropbox link request that
 * the screen starts, with a sign-in or a cancel. Backups and restores are started from the bottom
 * button, run when the test fires the scheduled alarm, and are awaited through the last task's
 * status.
 */
package com.melnozo.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAuthActivity;
import com.melnozo.application.activities.BackupOptionsActivity;
import com.melnozo.application.activities.MainActivity;
import com.melnozo.application.activities.RestoreActivity;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.Task;
import com.melnozo.model.tasks.TaskStatuses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperStandIn.class)
public class DropboxTest {

    @Before
    public void setUp() {
        // Resets the app singletons and registers the providers before the test builds any
        // activity, so a Dropbox choice left in BackupOptions by an earlier test cannot carry
        // over.
        TestSupport.registerProviders();
    }

    /** Answers the link request the activity made: signs in when asked to, or cancels. */
    private static void answerLink(ActivityController<? extends Activity> controller, boolean signIn) {
        // getNextStartedActivityForResult removes the recorded start from the shadow's queue, so
        // each call answers exactly one request; if nothing was started for a result it yields
        // null and the next line throws.
        Intent link = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(DbxAuthActivity.class.getName(), link.getComponent().getClassName());
        if (signIn) {
            // Only on sign-in is the auth activity built and set up with the link intent, so its
            // start-up runs before the result comes back; a cancel never opens it.
            Robolectric.buildActivity(DbxAuthActivity.class, link).setup();
        }
        shadowOf(controller.get()).receiveResult(link, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Cycling pause and resume runs any resume-time handling of the new link state, and idling
        // the main looper then runs what those steps posted, before the caller asserts.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void optionsLinkDropboxKeepTheChoiceAndFallBackWhenALinkIsCancelled() {
        ActivityController<BackupOptionsActivity> controller = Robolectric.buildActivity(BackupOptionsActivity.class).setup();
        BackupOptionsActivity activity = controller.get();
        // Picking Dropbox while unlinked starts a link request instead of switching at once; after
        // a sign-in the choice stays on Dropbox and the info label shows the logout note.
        activity.findViewById(R.id.dest_dropbox).performClick();
        answerLink(controller, true);
        assertEquals(Locations.DROPBOX, BackupOptions.getInstance().getLocationSelected());
        assertEquals(activity.getString(R.string.label_logout_dropbox_note),
                ((TextView) activity.findViewById(R.id.label_dropbox_info)).getText().toString());

        View dropboxRow = activity.findViewById(R.id.id_from_dropbox);
        // A long click on the Dropbox row starts another link request; cancelling it sends the
        // choice back to device storage and rechecks the external radio button.
        dropboxRow.performLongClick();
        answerLink(controller, false);
        assertEquals(Locations.DEVICE_STORAGE, BackupOptions.getInstance().getLocationSelected());
        assertTrue(((RadioButton) activity.findViewById(R.id.dest_external)).isChecked());
    }

    private static ListView list(Activity activity) {
        // Idles first so pending adapter updates reach the view, then populateItems creates the
        // row views; without it the ListView has no children under Robolectric and getChildAt
        // returns null.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    private static Task awaitLast(TaskStatuses status) throws InterruptedException {
        Task task = TestSupport.lastTask();
        TestSupport.await(() -> task.getLastStatus() == status);
        return task;
    }

    private static int calls(Activity activity) {
        try (Cursor c = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void callsAndSettingsRoundTripThroughDropbox() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Seeds one call, a ringtone setting and a 4 by 4 solid blue PNG wallpaper, the three
        // things the restore at the end must bring back.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550001");
        activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues setting = new ContentValues();
        setting.put("name", "ringtone");
        setting.put("value", "bell");
        activity.getContentResolver().insert(android.provider.Settings.System.CONTENT_URI, setting);
        android.graphics.Bitmap wallpaper = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(android.graphics.Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        wallpaper.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.app.WallpaperManager.getInstance(activity).setStream(new java.io.ByteArrayInputStream(png.toByteArray()));

        // Restore from Dropbox while unlinked: the row starts the link, and the return replays it.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        list(activity).getChildAt(2).performClick();
        answerLink(controller, true);
        // The intent is kept: it later builds RestoreActivity with Dropbox as its source and
        // serves as the request when the restore result is delivered.
        Intent restoreOpened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Locations.DROPBOX, restoreOpened.getSerializableExtra("source"));

        BackupOptions.getInstance().setLocationSelected(Locations.DROPBOX);
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        // Rows 3 and 4 are Calls and System settings; the list is fetched again before each click
        // so the rows reflect the last one.
        list(activity).getChildAt(3).performClick();
        list(activity).getChildAt(4).performClick();
        activity.findViewById(R.id.bottom_button).performClick();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // The backup is scheduled as an alarm; firing the next scheduled alarm runs it now.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        awaitLast(TaskStatuses.SUCCESS);
        // The test expects the Dropbox copy in the app's files directory under
        // dropbox/Device/Data, one file per item kind.
        File account = new File(activity.getFilesDir(), "dropbox/Device/Data");
        assertTrue(new File(account, "Call/Call").isFile());
        assertTrue(new File(account, "Settings/Settings").isFile());

        activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        activity.getContentResolver().delete(android.provider.Settings.System.CONTENT_URI, null, null);
        android.app.WallpaperManager.getInstance(activity).clear();
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, restoreOpened).setup().get();
        ListView archives = (ListView) restore.findViewById(android.R.id.list);
        // Archives load asynchronously; the wait ends once at least three are listed, and the
        // first row is the one restored.
        TestSupport.await(() -> archives.getAdapter() != null && archives.getAdapter().getCount() >= 3);
        list(restore).getChildAt(0).performClick();
        restore.findViewById(R.id.bottom_button).performClick();
        // Robolectric does not pass a result between separately built activities, so the restore
        // screen's result is handed to MainActivity against the saved request intent.
        shadowOf(activity).receiveResult(restoreOpened, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        awaitLast(TaskStatuses.SUCCESS);
        assertEquals(1, calls(activity));
        assertEquals("bell", queryRingtone(activity));
        // Pixel (1, 1) lies inside the 4 by 4 image, so blue there means the wallpaper came back.
        assertEquals(android.graphics.Color.BLUE, android.app.WallpaperManager.getInstance(activity).getBitmap().getPixel(1, 1));
    }

    private static String queryRingtone(Activity activity) {
        try (Cursor c = activity.getContentResolver().query(android.provider.Settings.System.CONTENT_URI,
                new String[]{"value"}, "name=?", new String[]{"ringtone"}, null)) {
            // Returns null when no ringtone row exists, so the caller's assertEquals fails showing
            // both values rather than throwing.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
