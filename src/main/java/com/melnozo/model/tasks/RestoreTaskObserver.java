/*
 * Saves the whole task list on every status change of a task.
 */
package com.melnozo.model.tasks;

public class RestoreTaskObserver implements TaskObserver
{
	@Override
	public void update(Task task)
	{
		PersistentTaskManager.getInstance().storeTaskList();
	}

}
