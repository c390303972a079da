/*
 * Turns a broadcast that carries a task id into a task ready to run. It initializes the persistent
 * task manager, looks up the task, and adds an observer if it has none. For backup tasks it loads
 * backup items and options from cache files, fills in missing storage settings, and gives the
 * shared singletons a context. Finally it marks the task WAITING or RUNNING, depending on how many
 * tasks the manager lists.
 */
package com.melnozo.application.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnozo.application.activities.AbstractBaseActivity;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.model.services.ApplicationService;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.AbstractTask;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.BackupTaskObserver;
import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.tasks.TaskStatuses;
import com.melnozo.model.utils.BackupItems;
import com.melnozo.model.utils.Utilities;

public class BroadcastTaskReceiver extends BroadcastReceiver {

	// Debug tag
	public static final String TAG = "MLOG: " + BroadcastTaskReceiver.class.getSimpleName();

	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without the id extra are ignored completely.
		if (intent.hasExtra(PersistentTaskManager.INTENT_PARAM_ID)) {
			// Load task information 
			Log.d(TAG, "Task processing started");
			// do needed work
			PersistentTaskManager taskManager = PersistentTaskManager.getInstance();
			// The manager is initialized on every broadcast, with an intent addressed to this same
			// receiver and the cache directory path plus "/" as its base.
			taskManager.init(context, new Intent(context, BroadcastTaskReceiver.class), context.getCacheDir().getPath() + "/");
			// A missing id falls back to -1, and a null lookup skips all further processing.
			AbstractTask task = (AbstractTask) taskManager.getTask(intent.getLongExtra(PersistentTaskManager.INTENT_PARAM_ID, -1));
			if (task != null) {
				// The observer is added only when getObservers returns null, so an existing
				// observer list is left as it is.
				if (task.getObservers() == null) {
					task.registerObserver(new BackupTaskObserver());
				}
				if (task instanceof BackupTask) {
					// Load backup items
					BackupItems.getInstance().load(new LocalFile(context.getCacheDir().getPath() + "/" + AbstractBaseActivity.BACKUP_ITEMS_FILE));
					// do that only for backup tasks
					BackupTask backupTask = (BackupTask) task;
					// Settings are built only when params exist and have no settings yet, so
					// settings that are already set are kept.
					if (backupTask.getParams() != null) {
						if (backupTask.getParams().getSettings() == null) {
							// Load backup options
							BackupOptions.getInstance().load(new LocalFile(context.getCacheDir().getPath() + "/" + AbstractBaseActivity.BACKUP_OPTIONS_FILE));
							// Set settings
							StorageSettings settings = new StorageSettings();
							settings.setContext(context);
							settings.setDoubleProtect(BackupOptions.getInstance().isDoubleProtect());
							// set storage settings
							backupTask.getParams().setSettings(settings);
						}
					}
					// The live-backup flag is refreshed on each run, from whether the last status
					// equals LIVE, for both new and existing settings.
					if (backupTask.getParams() != null && backupTask.getParams().getSettings() != null)
						backupTask.getParams().getSettings().setLiveBackup(task.getLastStatus().equals(TaskStatuses.LIVE));
					// Each shared context is set only when it is unset, so a context already in
					// place is not replaced.
					if (Utilities.getContext() == null)
						Utilities.setContext(context);
					if (ApplicationService.getInstance().getContext() == null)
						ApplicationService.getInstance().setContext(context);
				}
				// For example, with one listed task the size is 1 and the task goes to RUNNING,
				// while 2 or more listed tasks put it in WAITING.
				if (taskManager.listTask().size() > 1) {
					task.setStatus(TaskStatuses.WAITING);
				} else {
					task.setStatus(TaskStatuses.RUNNING);
				}
			}
			Log.d(TAG, "Task processing finished");
		}
	}
}
