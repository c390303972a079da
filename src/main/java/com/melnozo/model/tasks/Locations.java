/*
 * Storage destinations of a task; getElement maps codes 0, 1, 2 to the constants in order and
 * throws on others.
 */
package com.melnozo.model.tasks;

public enum Locations {
	
	DEVICE_STORAGE,
	SD_CARD,
	DROPBOX;
	
	public static Locations getElement(int type)
	{
		switch(type)
		{
			case 0 : return DEVICE_STORAGE;
			case 1 : return SD_CARD;
			case 2 : return DROPBOX;			
		}
		throw new RuntimeException("error.method.not.implemented");
	}
}
