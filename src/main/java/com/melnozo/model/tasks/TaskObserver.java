package com.melnozo.model.tasks;

public interface TaskObserver
{
	/**
	 * This method called from Task when status changed
	 * @param o the task which calling
	 */
	void update(Task o);
}
