package com.melnozo.model.tasks;

import java.util.List;

/**
 * PersistentTaskManager implements this and persists the list on every add and remove.
 */
public interface TaskManager
{
	/**
	 * Add one task
	 * @param task the task which must be added
	 */
	void addTask(Task task);
	
	/**
	 * Remove the task
	 * @param task which must remove
	 */
	void removeTask(Task task);
	
	/**
	 * Returns the list of tasks
	 * @return a list with all tasks
	 */
	List<Task> listTask();
}
