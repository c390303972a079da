package com.melnozo.model.tasks;

import java.util.Date;

/**
 * Interface of a task, a task is defined by one item.
 * 
 */
public interface Task
{
	/**
	 * Terminate the task ( in global )
	 * 
	 * @see PersistentTaskManager#removeTask(Task task)
	 */
	void stop();
	
	/**
	 * Method for running the task.
	 * The concrete implementation (or action) depends from the task class.
	 */
	void start();
	
	/**
	 * Adding observer to the task for status changing event
	 * 
	 * @param observer param
	 */
	void registerObserver(TaskObserver observer);

	/**
	 * Method for removing the Observer object
	 * @param o parameter the Observer object
	 */
	void removeObserver(TaskObserver o);

	/**
	 * Method for notifying the observers
	 */
	void notifyObservers();
	
	/**
	 * Return the last exception ( if exists )
	 * @return the exception
	 */
	Exception getLastError();
	
	/**
	 * Return the last status of the task
	 * @return the task status
	 */
	TaskStatuses getLastStatus();

	/**
	 * Returns the last execution time of the Task
	 * @return return the last execution time
	 */
	Date getLastExecutionTime();
	
	/**
	 * Getter for the task name
	 * @return the task name
	 */
	String getName();
	
	/**
	 * Getter for the task id
	 * @return the task id
	 */
	Long getId();
	
}
