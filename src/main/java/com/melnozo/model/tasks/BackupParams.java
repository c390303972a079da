/*
 * Holds the destination file, schedule and storage settings that a backup task reads when it runs;
 * only the first two are kept in the saved task list.
 */
package com.melnozo.model.tasks;

import com.melnozo.model.storage.File;
import com.melnozo.model.storage.StorageSettings;

import org.simpleframework.xml.Transient;

public class BackupParams
{	
	private File destination;
	
	private Schedule scheduler;
	
	/**
	 * Transient, so a task read back from the saved list has null settings until the task manager
	 * supplies new ones.
	 */
	@Transient
	private StorageSettings settings;
	
	/**
	 * No-argument constructor for the XML serializer when reading saved tasks.
	 */
	public BackupParams()
	{
	}
	
	public BackupParams(File destination, StorageSettings settings, Schedule scheduler)
	{
		this.destination = destination;
		this.settings = settings;
		this.scheduler = scheduler;
	}
	
	public File getDestination()
	{
		return destination;
	}

	public void setDestination(File destination)
	{
		this.destination = destination;
	}

	public StorageSettings getSettings()
	{
		return settings;
	}
	
	public void setSettings(StorageSettings settings)
	{
		this.settings = settings;
	}

	public Schedule getScheduler()
	{
		return scheduler;
	}

	public void setScheduler(Schedule scheduler)
	{
		this.scheduler = scheduler;
	}
	
	
}
