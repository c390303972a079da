/*
 * Reacts to each status change of a task by moving it through the manager's run queue and alarms,
 * then saves the task list after every change.
 */
package com.melnozo.model.tasks;

import android.util.Log;

/**
 * Observer class for backup task
 * 
 */
public class BackupTaskObserver implements TaskObserver
{
	public static final String TAG = "MLOG: " + BackupTaskObserver.class.getSimpleName();
	
	@Override
	public void update(Task task)
	{
		Log.d(TAG, "LOGIC STATUS " + task.getLastStatus());
		switch (task.getLastStatus())
		{
			case WAITING :
				// Queued; it starts only once no other scheduled task is RUNNING.
				PersistentTaskManager.getInstance().executeTask(task);
				break;
			case RUNNING :
				// checkTaskQueue set RUNNING on this task, so it now actually starts.
				task.start();
				break;
			case SUCCESS :
			case ERROR :
				PersistentTaskManager.getInstance().checkTaskQueue();
				break;
			case LIVE :
				PersistentTaskManager.getInstance().checkTaskQueue();
				PersistentTaskManager.getInstance().nextRunOfLiveTask(task);
				break;
			case CANCELED :
				PersistentTaskManager.getInstance().removeTaskFromQueue(task);
				PersistentTaskManager.getInstance().cancelNextRunTask(task);
				PersistentTaskManager.getInstance().checkTaskQueue();
				break;
			default :
				break;
		}
		PersistentTaskManager.getInstance().storeTaskList();
	}

}
