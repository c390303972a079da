/*
 * Restores one item from a source file on the thread started by AbstractTask.start and reports
 * SUCCESS or ERROR through setStatus. It also passes the restore start and end hooks on to its own
 * progress observers.
 */
package com.melnozo.model.tasks;

import android.util.Log;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProtection;
import com.melnozo.model.items.ItemProtectionFactoryImpl;
import com.melnozo.model.items.ProgressObserver;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.StorageSettings;

import java.util.Date;

import org.simpleframework.xml.Transient;

public class RestoreTask extends AbstractTask
{
	private Date lastExec;
	private File source;
	
	/**
	 * Transient, so a restore task read back from the saved list has no settings until setSettings
	 * is called.
	 */
	private @Transient StorageSettings settings;
	
	public RestoreTask()
	{
	}
	
	public RestoreTask(Item item, File source, StorageSettings settings, Locations location)
	{
		super(item, location);
		
		this.item = item;
		this.source = source;
		this.settings = settings;
	}

	@Override
	public void run()
	{
		ItemProtection protection = new ItemProtectionFactoryImpl().createItemProtection(this.item);

		try
		{
			protection.restore(this.item, source, settings);
			setStatus(TaskStatuses.SUCCESS);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during restore " + item.getType() + " :\n" + Log.getStackTraceString(e));
			
			exception = e;
			// The message is kept separately because the exception field is transient and is not
			// saved.
			errorMessage = e.getMessage();
			setStatus(TaskStatuses.ERROR);
		}
	}

	@Override
	public Date getLastExecutionTime()
	{
		// Set by start; while it stays null, addTask books an immediate one-off run for this task.
		return this.lastExec;
	}

	@Override
	protected void setLastExecutionTime(Date date)
	{
		this.lastExec = date;
	}

	public StorageSettings getSettings()
	{
		return settings;
	}

	public void setSettings(StorageSettings settings)
	{
		this.settings = settings;
	}

	/**
	 * Unlike AbstractTask, forwards the hook to every progress observer of this task.
	 */
	@Override
	public void beforeRestoreStart(Item item)
	{
		// call the observers all observers must forward this call
		for (ProgressObserver observer : progressObservers)
		{
			observer.beforeRestoreStart(item);
		}
	}

	@Override
	public void afterRestoreEnd(Item item)
	{
		// call the observers all observers must forward this call
		for (ProgressObserver observer : progressObservers)
		{
			observer.afterRestoreEnd(item);
		}
	}
}
