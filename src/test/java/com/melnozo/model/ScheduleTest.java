/*
 * Exercises how backup tasks are scheduled and run under Robolectric. Each test adds tasks to the
 * PersistentTaskManager singleton, which setUp initialises with an intent for
 * BroadcastTaskReceiver and a cache folder path. The tests then peek at, fire or cancel the alarms
 * the manager arms, through the AlarmManager shadow. Helpers build a call-log backup to device
 * storage, add a task with a preset status, and wait for a status; for LIVE, they also wait for
 * the next alarm. Tests cover daily and weekly alarm times, reloading a stored list after a
 * restart, queuing behind a running task, and LIVE reruns that copy only the changed items.
 */
package com.melnozo.model;

import android.app.AlarmManager;
import android.content.Intent;

import com.melnozo.application.TestSupport;
import com.melnozo.application.services.BroadcastTaskReceiver;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.calls.Calls;
import com.melnozo.model.tasks.BackupParams;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.tasks.Scheduler;
import com.melnozo.model.tasks.TaskStatuses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private PersistentTaskManager manager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestSupport.registerProviders();
        manager = PersistentTaskManager.getInstance();
        manager.init(TestSupport.app(), new Intent(TestSupport.app(), BroadcastTaskReceiver.class),
                TestSupport.app().getCacheDir().getPath() + "/");
        // Through the shadow, the tests read, fire and cancel alarms at once, without waiting for
        // real time to pass.
        alarms = shadowOf(TestSupport.app().getSystemService(AlarmManager.class));
    }

    /**
     * Backs up the call log alone (DATA items) to TestSupport's storage, with null as the second
     * BackupParams argument.
     */
    private BackupTask task(Scheduler scheduler) {
        return new BackupTask(TestSupport.device(ItemTypes.DATA, new Calls()),
                new BackupParams(TestSupport.storage(), null, scheduler), Locations.DEVICE_STORAGE);
    }

    /** Adds a task and gives it the status that a saved list holds, with no observer acting on it. */
    private BackupTask added(ScheduleOptions option, TaskStatuses status) {
        BackupTask task = task(new Scheduler(option, 0, 0, 0));
        manager.addTask(task);
        task.getObservers().clear();
        task.setStatus(status);
        return task;
    }

    private void awaitStatus(BackupTask task, TaskStatuses status) throws InterruptedException {
        // Polls until the status matches; a wrong outcome shows up as await giving up rather than
        // as an assert.
        TestSupport.await(() -> task.getLastStatus() == status);
        // A LIVE run arms its next alarm only after its status is set.
        if (status == TaskStatuses.LIVE) {
            TestSupport.await(() -> alarms.peekNextScheduledAlarm() != null);
        }
    }

    @Test
    public void dailyTaskArmsARepeatingAlarmAtItsHourAndItsAlarmRunsIt() throws Exception {
        // Scheduled for 03:00 each day; the two middle arguments are 0 here.
        BackupTask task = task(new Scheduler(ScheduleOptions.DAILY, 0, 0, 3));
        manager.addTask(task);
        task.setStatus(TaskStatuses.INIT);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // Firing the alarm queues the broadcast, and idling the main looper delivers it. The run's
        // SUCCESS is then awaited rather than asserted at once.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        awaitStatus(task, TaskStatuses.SUCCESS);
    }

    @Test
    public void dailyTaskThatRanAlreadyNextRunsTheDayAfter() {
        Scheduler scheduler = new Scheduler(ScheduleOptions.DAILY, 0, 0, 3);
        Calendar ran = Calendar.getInstance();
        // The last run was yesterday at 18:xx, after that day's 03:00. For a last run on day N,
        // the expected alarm is day N+1 at 03:00, the first 03:00 after that run.
        ran.add(Calendar.DAY_OF_YEAR, -1);
        ran.set(Calendar.HOUR_OF_DAY, 18);
        scheduler.setLastExecutionTime(ran.getTime());
        // addTask alone arms the alarm here; no status is set first.
        manager.addTask(task(scheduler));

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        ran.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(ran.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void weeklyTaskRepeatsOnItsDayEveryWeekPeriod() {
        // By the asserts below, in Scheduler(WEEKLY, 1, 2, 5) the 1 gives a two-week interval
        // (86,400,000 × 7 × 2 = 1,209,600,000 ms). The 2, counted from Sunday as 0, gives
        // Calendar.TUESDAY, and 5 is the hour.
        manager.addTask(task(new Scheduler(ScheduleOptions.WEEKLY, 1, 2, 5)));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7 * 2, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));

        // Today's weekday at a later hour runs today, not a week on.
        TestSupport.app().getSystemService(AlarmManager.class).cancel(alarm.operation);
        Calendar now = Calendar.getInstance();
        // The day argument is DAY_OF_WEEK − 1, so today counts from Sunday as 0. The hour is one
        // hour from now, capped at 23.
        manager.addTask(task(new Scheduler(ScheduleOptions.WEEKLY, 0, now.get(Calendar.DAY_OF_WEEK) - 1,
                Math.min(now.get(Calendar.HOUR_OF_DAY) + 1, 23))));
        long ahead = alarms.peekNextScheduledAlarm().getTriggerAtMs() - now.getTimeInMillis();
        // The alarm must fall after now and under 604,800,000 ms ahead, so it cannot be a week on.
        assertTrue(ahead > 0 && ahead < AlarmManager.INTERVAL_DAY * 7);
    }

    @Test
    public void afterBootTheSavedTasksComeBackRearmedAndADeadRunIsAnError() throws Exception {
        BackupTask daily = task(new Scheduler(ScheduleOptions.DAILY, 0, 0, 3));
        manager.addTask(daily);
        daily.setStatus(TaskStatuses.INIT);
        // Each pause puts at least 2 ms between the tasks added, so no two are created in the same
        // millisecond.
        Thread.sleep(2);
        Thread.sleep(2);
        BackupTask waiting = added(ScheduleOptions.NOT_SCHEDULED, TaskStatuses.WAITING);
        Thread.sleep(2);
        // Saved as running, as a process that was killed mid-run leaves it.
        BackupTask running = added(ScheduleOptions.NOT_SCHEDULED, TaskStatuses.RUNNING);
        // The list is stored with these statuses: daily as INIT, then WAITING, then RUNNING.
        manager.storeTaskList();
        // The process dies and the alarms are gone; it starts again at once.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            TestSupport.app().getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        // Dropping the singletons makes the next getInstance build a fresh manager, which has to
        // load the stored list.
        TestSupport.resetSingletons();

        // The boot broadcast only asks for MainApplicationService to start. Robolectric records a
        // started service without running it, so the test creates that service itself from the
        // recorded intent.
        new com.melnozo.application.services.ApplicationStartReceiver().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(com.melnozo.application.services.MainApplicationService.class.getName(), service.getComponent().getClassName());
        org.robolectric.Robolectric.buildService(com.melnozo.application.services.MainApplicationService.class, service).create();

        PersistentTaskManager restarted = PersistentTaskManager.getInstance();
        BackupTask dead = (BackupTask) restarted.getTask(running.getId());
        // No run survives the restart, so a task loaded as RUNNING is turned into ERROR with the
        // key "error.process.dead".
        assertEquals(TaskStatuses.ERROR, dead.getLastStatus());
        assertEquals("error.process.dead", dead.getErrorMessage());
        // The old alarms were cancelled above, so this one-day alarm was armed anew for the daily
        // task on reload.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        // The private run queue is read by reflection; the waiting task must head it, queued again
        // to run.
        java.util.Queue<?> queue = TestSupport.field(restarted, "runTasks");
        assertEquals(waiting.getId(), ((BackupTask) queue.peek()).getId());
    }

    @Test
    public void aWaitingTaskSavedBeforeALiveOneRunsWhenTheProcessStartsAgain() throws Exception {
        BackupTask waiting = added(ScheduleOptions.NOT_SCHEDULED, TaskStatuses.WAITING);
        Thread.sleep(2);
        // A LIVE task is saved after the waiting one. The test expects the waiting task to run
        // anyway once the list is loaded.
        added(ScheduleOptions.LIVE, TaskStatuses.LIVE);
        manager.storeTaskList();
        TestSupport.resetSingletons();

        // Initialising again with the same intent and folder path loads the stored list. The
        // waiting task is then expected to run through to SUCCESS.
        PersistentTaskManager.getInstance().init(TestSupport.app(), new Intent(TestSupport.app(), BroadcastTaskReceiver.class),
                TestSupport.app().getCacheDir().getPath() + "/");
        BackupTask loaded = (BackupTask) PersistentTaskManager.getInstance().getTask(waiting.getId());
        awaitStatus(loaded, TaskStatuses.SUCCESS);
    }

    /** A one-off task whose alarm fires while another task runs: it waits. */
    private BackupTask firedWhileAnotherRuns() throws InterruptedException {
        Thread.sleep(2);
        BackupTask task = task(new Scheduler(ScheduleOptions.NOT_SCHEDULED, 0, 0, 0));
        manager.addTask(task);
        task.setStatus(TaskStatuses.INIT);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(TaskStatuses.WAITING, task.getLastStatus());
        return task;
    }

    @Test
    public void aTaskWhoseAlarmFiresWhileAnotherRunsWaitsForIt() throws Exception {
        // Running: its thread is busy, so it will end only when told to.
        BackupTask first = added(ScheduleOptions.NOT_SCHEDULED, TaskStatuses.RUNNING);
        // The alarms recorded so far are cleared here; firedWhileAnotherRuns then peeks the alarm
        // of the task it adds.
        alarms.getScheduledAlarms().clear();
        BackupTask second = firedWhileAnotherRuns();
        // A waiting task that is removed leaves the run queue too.
        BackupTask removed = firedWhileAnotherRuns();
        // Stopping the waiting task has to take it out of the manager's run queue as well.
        removed.stop();
        java.util.Queue<?> queue = TestSupport.field(manager, "runTasks");
        assertFalse(queue.contains(removed));

        // The observers of first were cleared in added, so one is registered before SUCCESS. The
        // test expects that status to let the queued second task run.
        first.registerObserver(new com.melnozo.model.tasks.BackupTaskObserver());
        first.setStatus(TaskStatuses.SUCCESS);
        awaitStatus(second, TaskStatuses.SUCCESS);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.melnozo.application.WallpaperStandIn.class)
    public void liveTaskRerunsAMinuteLaterWithOnlyTheChangedItems() throws Exception {
        // Started behind the premium gate: a LIVE schedule, as a paid choice would give.
        org.robolectric.Robolectric.buildActivity(com.melnozo.application.activities.MainActivity.class).setup();
        // A LIVE task over contacts, calls and settings. The first run copies whatever exists
        // then, and each later run copies only the items whose trigger saw a change.
        BackupTask task = new BackupTask(TestSupport.device(ItemTypes.DATA, new com.melnozo.model.items.contacts.Contact(),
                new Calls(), new com.melnozo.model.items.settings.Settings()),
                new BackupParams(TestSupport.storage(), null, new Scheduler(ScheduleOptions.LIVE, 0, 0, 0)), Locations.DEVICE_STORAGE);
        android.content.ContentResolver cr = TestSupport.app().getContentResolver();
        android.content.ContentValues call = new android.content.ContentValues();
        // A call and a setting exist before the first run, so that run writes the Call/Call and
        // Settings/Settings copies.
        call.put("number", "5550001");
        cr.insert(android.provider.CallLog.Calls.CONTENT_URI, call);
        android.content.ContentValues setting = new android.content.ContentValues();
        setting.put("name", "ringtone");
        setting.put("value", "bell");
        cr.insert(android.provider.Settings.System.CONTENT_URI, setting);
        PersistentTaskManager.getInstance().addTask(task);
        task.setStatus(TaskStatuses.INIT);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        awaitStatus(task, TaskStatuses.LIVE);

        java.io.File data = new java.io.File(TestSupport.storage().getPath(), "Data");
        // The copies are deleted to show which ones the next run writes again.
        assertTrue(new java.io.File(data, "Call/Call").delete());
        assertTrue(new java.io.File(data, "Settings/Settings").delete());
        long before = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next alarm is due about 60,000 ms from now, with 5,000 ms of slack for the time the
        // test takes.
        assertTrue(Math.abs(next.getTriggerAtMs() - before - 60 * 1000) < 5000);

        // Resetting both triggers means only the changes made below count for the next run.
        com.melnozo.model.triggers.ContactsChangesTrigger.getInstance().reset();
        com.melnozo.model.triggers.SettingsChangesTrigger.getInstance().reset();
        // A raw contact plus a name row for it is the contacts change. The wallpaper broadcast is
        // the settings change; the test expects the Settings copy back after the run.
        long rawId = android.content.ContentUris.parseId(cr.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, new android.content.ContentValues()));
        android.content.ContentValues name = new android.content.ContentValues();
        name.put("raw_contact_id", rawId);
        name.put("mimetype", android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put("data1", "Ann Smith");
        cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, name);
        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        alarms.fireAlarm(next);
        ShadowLooper.idleMainLooper();
        // The status is still LIVE from the previous run, so the test first waits for the Settings
        // copy to show that the new run has written files.
        TestSupport.await(() -> new java.io.File(data, "Settings/Settings").exists());
        awaitStatus(task, TaskStatuses.LIVE);

        assertTrue(new java.io.File(data, "Contacts/Contacts").isFile());
        assertTrue(new java.io.File(data, "Settings/Settings").isFile());
        // No call changed since the first run, so the Call copy must stay absent.
        assertFalse(new java.io.File(data, "Call/Call").exists());
        // After the run, both triggers must be cleared again.
        assertFalse(com.melnozo.model.triggers.ContactsChangesTrigger.getInstance().isChanged());
        assertFalse(com.melnozo.model.triggers.SettingsChangesTrigger.getInstance().isChanged());
    }

    @Test
    public void liveTaskBacksUpANewCallOnlyAfterThePhoneStateBroadcast() throws Exception {
        BackupTask task = new BackupTask(TestSupport.device(ItemTypes.DATA, new Calls()),
                new BackupParams(TestSupport.storage(), null, new Scheduler(ScheduleOptions.LIVE, 0, 0, 0)), Locations.DEVICE_STORAGE);
        android.content.ContentValues call = new android.content.ContentValues();
        call.put("number", "5550001");
        TestSupport.app().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, call);
        PersistentTaskManager.getInstance().addTask(task);
        task.setStatus(TaskStatuses.INIT);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        awaitStatus(task, TaskStatuses.LIVE);
        java.io.File calls = new java.io.File(TestSupport.storage().getPath(), "Data/Call/Call");
        assertTrue(calls.delete());

        // The same ContentValues is reused with a new number, so a second call row is inserted.
        call.put("number", "5550002");
        TestSupport.app().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, call);
        // Without the phone-state broadcast, this run must not write the Call copy, even though a
        // new call exists.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        awaitStatus(task, TaskStatuses.LIVE);
        assertFalse(calls.exists());

        // The phone-state broadcast is what lets the next run back up the new call.
        TestSupport.app().sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        awaitStatus(task, TaskStatuses.LIVE);
        assertTrue(calls.isFile());
    }
}
