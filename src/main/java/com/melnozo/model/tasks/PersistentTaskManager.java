package com.melnozo.model.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Controller class for tasks
 * implements the {@link TaskManager} interface
 * 
 * singleton class
 * 
 */
public class PersistentTaskManager implements TaskManager
{
	/**
	 * Created lazily. init must run before the other methods, which rely on context, am and
	 * taskFile.
	 */
	private static PersistentTaskManager instance;
	
	public static final String TAG = "MLOG: " + PersistentTaskManager.class.getSimpleName();
	
	private static final String TASK_FILE_NAME = "scheduled_task_list";
	
	private Queue<Task> runTasks;
	private TaskList scheduledTasks;
	private Context context;
	private Intent receiver;
	private boolean initialized = false;
	private String dataPath;
	private AlarmManager am;
	
	public static final String INTENT_PARAM_ID = "id";
	
	private LocalFile taskFile;
	
	private Object extra;
	
	/**
	 * Empty private constructor
	 */
	private PersistentTaskManager()
	{
		
	}
	
	/**
	 * Method for getting the instance
	 * 
	 * @return the instance
	 */
	public static PersistentTaskManager getInstance()
	{
		if (instance == null)
		{
			instance = new PersistentTaskManager();
		}
		return instance;
	}
	
	public void init(Context context, Intent receiver, String dataPath)
	{
		// Only the first call takes effect; later calls with another context are ignored.
		if (!initialized)
		{
			Log.d(TAG, "Initialization started");
			this.context = context;
			this.receiver = receiver;
			scheduledTasks = new TaskList();
			runTasks = new LinkedBlockingQueue<Task>();
			this.dataPath = dataPath;
			
			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			//init the list of tasks
			taskFile = new LocalFile(dataPath + TASK_FILE_NAME + ".xml");
			
			//create the file if not exists
			if (!taskFile.exists())
			{
				taskFile.createFile();			
				
				storeTaskList();
			}
			else
			{
				Serializer serializer = new Persister();
				try
				{
					try (InputStream is = taskFile.getReadStream())
					{
						serializer.read(scheduledTasks, is);
					}
					
					// init runs once per process, so a task saved as RUNNING belongs to a process
					// that is gone and cannot still be running.
						
					//Check running tasks
					for (Task task : scheduledTasks.getData())
					{
						// WAITING tasks go back into the run queue. Loaded tasks have neither
						// observer nor settings, and a polled task starts only through its observer.
						if (task.getLastStatus() != null && task.getLastStatus().equals(TaskStatuses.WAITING))
						{
							task.registerObserver(new BackupTaskObserver());
							if (task instanceof BackupTask && ((BackupTask) task).getParams().getSettings() == null)
							{
								StorageSettings settings = new StorageSettings();
								settings.setContext(context);
								((BackupTask) task).getParams().setSettings(settings);
							}
							//add to run queue
							runTasks.add(task);
						}
						else if (task.getLastStatus() != null && task.getLastStatus().equals(TaskStatuses.RUNNING))
						{
							//if the app killed by the system than process finish without callback
							if (task instanceof BackupTask) 
							{
								((BackupTask) task).setStatus(TaskStatuses.ERROR);
								((BackupTask) task).setErrorMessage("error.process.dead");
							}
						}
						else if (task.getLastStatus() != null && task.getLastStatus().equals(TaskStatuses.LIVE))
						{
							// LIVE tasks get their next run armed one minute ahead.
							checkTaskQueue();
							nextRunOfLiveTask(task);
						}
					}
					
				}
				catch (Exception e)
				{
					//File cannot be deserialized, trying to repair and recreate
					Log.e(TAG, "Error read task file:\n" + Log.getStackTraceString(e));
					Log.d(TAG, "Recreate task file.");
					// An unreadable file is replaced with an empty list; the stored tasks are
					// dropped.
					taskFile.delete();
					taskFile.createFile();
					storeTaskList();
				}
			}
			
			//Periodically stores the task list to record the last check time
			LiveChecker checker = new LiveChecker();
			// The checker loops for the life of the process unless interrupted.
			checker.start();
			
			initialized = true;
			Log.d(TAG, "Initialization finished");
		}
	}
	
	/**
	 * Executing one tasks
	 * 
	 * @param task the task which must run
	 */
	public synchronized void executeTask(Task task)
	{
		runTasks.add(task);
		checkTaskQueue();
	}
	
	/**
	 * Method check the tasks list for runnable tasks
	 */
	public synchronized void checkTaskQueue()
	{
		// Only one task runs at a time: any RUNNING task in the list blocks the queue.
		for (Task task : scheduledTasks.getData())
		{
			if (task != null && task.getLastStatus() != null && task.getLastStatus().equals(TaskStatuses.RUNNING))
			{
				return;
			}
		}
		Task task = runTasks.poll();
		if (task != null)
		{
			((AbstractTask) task).setStatus(TaskStatuses.RUNNING);
		}
	}
	
	/**
	 * Method for removing task from run queue ( canceling the queue )
	 * 
	 * @param task task which must remove
	 */
	public void removeTaskFromQueue(Task task)
	{
		runTasks.remove(task);
	}
	
	/**
	 * Method for running the live tasks again ( transfer the difs )
	 * 
	 * @param task the actual task
	 */
	public void nextRunOfLiveTask(Task task)
	{
		if (task.getLastStatus().equals(TaskStatuses.LIVE))
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// A LIVE task finishing at 10:00 runs again at 10:01.
			calendar.add(Calendar.MINUTE, 1);
			oneOffRun(task, calendar.getTimeInMillis());
		}
	}

	@Override
	public synchronized void addTask(Task task)
	{
		Log.d(TAG, "Add task started");
		
		//add observer to task, replacing any observer of the same class
		task.registerObserver(new BackupTaskObserver());
		
		Calendar calendar = Calendar.getInstance();
		// The creation time is the base. For one-off and LIVE tasks it is already past, so
		// AlarmManager fires at once.
		calendar.setTime(((AbstractTask) task).getCreationDate());
		
		if (task instanceof BackupTask)
		{
			BackupTask backupTask = (BackupTask) task;
			//Scheduler
			Schedule scheduler = backupTask.getParams().getScheduler();
			
			//settings
			if (backupTask.getParams().getSettings() == null)
			{
				StorageSettings settings = new StorageSettings();
				settings.setContext(this.context);
				settings.setLiveBackup(scheduler.getSelectedOption().equals(ScheduleOptions.LIVE));
				
				backupTask.getParams().setSettings(settings);
			}

			Intent intent = getReceiver();
			
			switch (scheduler.getSelectedOption())
			{			
				case NOT_SCHEDULED :
				case LIVE :
					//app restart checking
					if (backupTask.getParams().getScheduler().getLastExecutionTime() == null)
						this.oneOffRun(task, calendar.getTimeInMillis());
					break;
				case DAILY :
					
					//app restart checking
					if (backupTask.getParams().getScheduler().getLastExecutionTime() != null)
					{
						Calendar cal = Calendar.getInstance();
						cal.setTime(backupTask.getParams().getScheduler().getLastExecutionTime());
						// The day after the last run, with the hour then forced to the scheduled
						// one. A last run at 18:30 with time 3 gives 03:00 the next day.
						cal.add(Calendar.HOUR_OF_DAY, 24);
						calendar.setTime(cal.getTime());
					}
					
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.HOUR_OF_DAY, scheduler.getTime());
					
					intent.putExtra(INTENT_PARAM_ID, task.getId());							
					// The request code is the id's low 32 bits. Setting an alarm with a matching
					// PendingIntent replaces the earlier alarm.
					PendingIntent pi = PendingIntent.getBroadcast(this.context, task.getId().intValue(), intent, 0);
				    
					//Set the alarm to start at the selected hour every DAY.
					am.setRepeating(
							AlarmManager.RTC_WAKEUP, 
							calendar.getTimeInMillis(), 
							AlarmManager.INTERVAL_DAY, 
							pi);
					
					break;
				case WEEKLY :
					
					//app restart checking
					if (backupTask.getParams().getScheduler().getLastExecutionTime() != null)
					{
						calendar.setTime(backupTask.getParams().getScheduler().getLastExecutionTime());						
					}

					calendar = Calendar.getInstance();
					
					calendar.set(Calendar.MILLISECOND, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.HOUR_OF_DAY, scheduler.getTime());
					
					//checking the selected day is the past or not
					// getDay is zero-based and Calendar.SUNDAY is 1, so day 0 means Sunday.
					calendar.set(Calendar.DAY_OF_WEEK, scheduler.getDay() + 1);
					
					//selected day and hour are the past
					if (calendar.getTimeInMillis() <= System.currentTimeMillis())
					{
						calendar.add(Calendar.WEEK_OF_YEAR, 1);							
						calendar.set(Calendar.DAY_OF_WEEK, scheduler.getDay() + 1);
					}
										
					intent = getReceiver();
					intent.putExtra(INTENT_PARAM_ID, task.getId());
					pi = PendingIntent.getBroadcast(this.context, task.getId().intValue(), intent, 0);
					
					am.setRepeating(
							AlarmManager.RTC_WAKEUP, 
							calendar.getTimeInMillis(), 
							AlarmManager.INTERVAL_DAY * 7 * (scheduler.getWeek() + 1), 
							pi);
					
					break;
				default : //has no schedule
					break;			
			}
		}
		else if (task.getLastExecutionTime() == null)
		{
			//Restore task still run immediately
			this.oneOffRun(task, calendar.getTimeInMillis());
		}
		
		// The task is listed even when no alarm was armed.
		scheduledTasks.getData().add(task);
		storeTaskList();
		
		Log.d(TAG, "Add task finished");
	}
	
	/**
	 * Method for one of runs
	 * 
	 * @param task task that needs run one time
	 * @param time long time
	 */
	private void oneOffRun(Task task, long time)
	{
		Intent intent = getReceiver();
		intent.putExtra(INTENT_PARAM_ID, task.getId());							
		PendingIntent pi = PendingIntent.getBroadcast(this.context, task.getId().intValue(), intent, 0);
		am.set(AlarmManager.RTC_WAKEUP, time, pi);
	}
	
	/**
	 * Method for canceling next run of the Task
	 * 
	 * @param task running task
	 */
	public void cancelNextRunTask(Task task)
	{
		// PendingIntent matching ignores extras, so the bare receiver intent with the same request
		// code matches the alarm armed with the id extra.
		PendingIntent pi = PendingIntent.getBroadcast(
				context, 
				task.getId().intValue(), 
				getReceiver(), 
				0);
		am.cancel(pi);
	}
	
	@Override
	public synchronized void removeTask(Task task)
	{
		Log.d(TAG, "Remove task id = " + task.getId());
		
		//for canceling the next running task ( live option )
		cancelNextRunTask(task);
		
		scheduledTasks.getData().remove(task);
		// A removed task that still waits in the run queue must not run later.
		runTasks.remove(task);
		
		storeTaskList();
	}

	@Override
	public List<Task> listTask()
	{
		Log.d(TAG, "Scheduled listTask size = " + scheduledTasks.getData().size());
		return scheduledTasks.getData();
	}
	
	/**
	 * Method for scheduled task storing
	 * 
	 * @return boolean result
	 * 
	 * @throws RuntimeException if the file open or read write failed
	 */
	public synchronized boolean storeTaskList()
	{
		boolean result = false;
		Serializer serializer = new Persister();
		try
		{
			//for live checking
			scheduledTasks.setLastCheck(System.currentTimeMillis());
			
			try (OutputStream os = taskFile.getWriteStream())
			{
				serializer.write(scheduledTasks, os);
			}
			Log.d(TAG, "Write listTask, size = " + scheduledTasks.getData().size());
		}
		catch (Exception e)
		{
			//File read-write error
			throw new RuntimeException("error.file.serialize.failed", e);
		}
		
		return result;
	}
	
	public Task getTask(Long id)
	{		
		if (scheduledTasks != null && scheduledTasks.getData() != null && !scheduledTasks.getData().isEmpty())
		{
			for (Task t : scheduledTasks.getData())
			{
				// Stored tasks must have a non-null id.
				if (t.getId().equals(id))
				{
					return t;
				}
			}
		}
		
		return null;
	}
	
	public synchronized void reScheduleTasks(TaskObserver observer)
	{
		Log.d(TAG, "Tasks re scheduling process started");
		int i = 0;
		
		if (scheduledTasks != null && scheduledTasks.getData() != null && !scheduledTasks.getData().isEmpty())
		{
			//delete the file
			taskFile.delete();
			
			taskFile = new LocalFile(dataPath + TASK_FILE_NAME + ".xml");
			//create the file
			taskFile.createFile();
			
			//create copy of tasks
			ArrayList<Task> data = new ArrayList<Task>(scheduledTasks.getData());
			//clear the tasks in the scheduler
			scheduledTasks.setData(new ArrayList<Task>());
			storeTaskList();
			
			
			for (Task task : data)
			{
				//register the observer
				if (observer != null)
				{
					task.registerObserver(observer);
				}
				//schedule the task again
				addTask(task);
				i++;
			}
		}
		Log.d(TAG, "Tasks re scheduling process finished." + i + " task(s) rescheduled");
	}

	public Intent getReceiver()
	{
		return receiver;
	}

	public AlarmManager getAm()
	{
		return am;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public Object getExtra()
	{
		return extra;
	}

	class LiveChecker extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					// One minute.
					Thread.sleep(1 * 60 * 1000l);
					storeTaskList();
				}
			}
			catch (InterruptedException e)
			{
				Log.w(TAG, "Interrupt Task Live Checker ");
			}
		}
	};
}
