/*
 * Read by the task manager to set alarms; getTime is an hour, getDay a zero-based weekday.
 */
package com.melnozo.model.tasks;

import java.util.Date;

/**
 * Interface for task schedule
 * 
 */
public interface Schedule
{
	ScheduleOptions getSelectedOption();
	
	int getDay();
	
	int getTime();
	
	int getWeek();
	
	Date getLastExecutionTime();
	
	void setLastExecutionTime(Date date);
}
