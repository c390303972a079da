/*
 * Backs up one item on the thread started by AbstractTask.start, then reports the result through
 * setStatus, whose observers react to the new status. Cancellation is a flag shared with the item:
 * cancel raises it while the task is RUNNING, and the next setStatus call lowers it again.
 */
package com.melnozo.model.tasks;

import android.util.Log;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProtection;
import com.melnozo.model.items.ItemProtectionFactoryImpl;

import java.util.Date;

import org.simpleframework.xml.Transient;

/**
 * Object class for backup task
 * 
 */
public class BackupTask extends AbstractTask
{
	private BackupParams params;
	
	private @Transient boolean cancel = false;
	
	private BackupTask()
	{
	}
	
	/**
	 * Constructor
	 * 
	 * @param item item to backup
	 * @param params backup parameters
	 * @param location selected location
	 */
	public BackupTask(Item item, BackupParams params, Locations location)
	{
		super(item, location);
		this.params = params;
	}

	@Override
	public void run()
	{
		ItemProtection protection = new ItemProtectionFactoryImpl().createItemProtection(this.item);

		try
		{
			protection.protect(item, params.getDestination(), params.getSettings());
			// A LIVE schedule ends in LIVE rather than SUCCESS, which makes BackupTaskObserver
			// book another run one minute later.
			if (params.getScheduler() != null && params.getScheduler().getSelectedOption().equals(ScheduleOptions.LIVE))
			{
				setStatus(TaskStatuses.LIVE);
			}
			else
			{
				setStatus(TaskStatuses.SUCCESS);
			}
		}
		catch (CancelProtectException e)
		{
			Log.w(TAG, "Cancel protect " + item.getType());
			setStatus(TaskStatuses.CANCELED);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error during protect " + item.getType() + " :\n" + Log.getStackTraceString(e));
			
			exception = e;
			errorMessage = e.getMessage();
			
			setStatus(TaskStatuses.ERROR);
		}
	}

	@Override
	public Date getLastExecutionTime()
	{
		// Null when either params or its scheduler is missing.
		return params != null && params.getScheduler() != null ? 
				params.getScheduler().getLastExecutionTime() : null;
	}

	@Override
	protected void setLastExecutionTime(Date date)
	{
		params.getScheduler().setLastExecutionTime(date);
	}

	@Override
	public void setStatus(TaskStatuses status)
	{
		//clear the cancel attribute
		if (cancel)
		{
			cancel = false;
			item.cancel(false);
		}
		super.setStatus(status);
	}

	public BackupParams getParams()
	{
		return params;
	}

	public boolean isCancel()
	{
		return cancel;
	}

	public void cancel()
	{
		// Only a running task is interrupted through the item; any other task is marked CANCELED
		// at once, so its observer drops it from the run queue and cancels its alarm.
		if (status != null && status.equals(TaskStatuses.RUNNING))
		{
			cancel = true;
			item.cancel(true);
		}
		else
		{
			this.setStatus(TaskStatuses.CANCELED);
		}
	}
}
