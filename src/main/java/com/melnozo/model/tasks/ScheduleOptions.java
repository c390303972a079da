/*
 * How a backup repeats; getElement maps codes 0 to 3 to the constants in declaration order and
 * throws on others.
 */
package com.melnozo.model.tasks;

public enum ScheduleOptions {	
	
	NOT_SCHEDULED,
	LIVE,
	DAILY,
	WEEKLY;
	
	public static ScheduleOptions getElement(int code)
	{
		switch(code)
		{
			case 0 : return NOT_SCHEDULED;
			case 1 : return LIVE;
			case 2 : return DAILY;
			case 3 : return WEEKLY;
			
		}
		throw new RuntimeException("error.method.not.implemented");
	}
}
