package com.melnozo.model.tasks;

import android.util.Log;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.ProgressObserver;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.Transient;

/**
 * Basic class which handles the default task functions
 * a task is defined by one item.
 * 
 * abstract
 * 
 */
public abstract class AbstractTask implements Task, Runnable, ItemHolding, ProgressObservable, ProgressObserver
{
	/**
	 * Built from the runtime class, so each subclass logs under its own name; transient, so it is
	 * not written to the task file.
	 */
	protected final @Transient String TAG = "MLOG: " + getClass().getSimpleName();
	
	/**
	 * Fields not marked transient are written to the task file and read back with the no-argument
	 * constructor.
	 */
	private Long id;
	private String name;
	private Date creationDate;
	
	protected TaskStatuses status;
	protected @Transient Exception exception;
	protected String errorMessage;
	
	private Locations location;
	
	/**
	 * Transient, so both observer collections are null after loading from the task file; the
	 * methods below null-check or rebuild them.
	 */
	private @Transient CopyOnWriteArrayList<TaskObserver> observers;
	protected @Transient Set<ProgressObserver> progressObservers;
	
	private int lastProgress;
	
	protected Item item;
		
	protected abstract void setLastExecutionTime(Date date);
	
	/**
	 * Empty constructor
	 */
	protected AbstractTask()
	{
	}
	
	/**
	 * Constructor
	 * 
	 * @param item the selected item
	 * @param location the selected destination
	 */
	protected AbstractTask(Item item, Locations location)
	{
		this.item = item;
		
		creationDate = new Date();
		// The id is the creation time in milliseconds; PersistentTaskManager uses its int value as
		// the alarm request code.
		id = creationDate.getTime();
		name = item.getName();
		this.location = location;
		
		// A copy-on-write list lets notifyObservers iterate while an observer registers or removes
		// one.
		observers = new CopyOnWriteArrayList<TaskObserver>();
		progressObservers = new HashSet<ProgressObserver>();
		
		//add this object for progress observers
		this.item.addProgressObserver(this);
	}

//GETTERS

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public TaskStatuses getLastStatus()
	{
		return status;
	}

	@Override
	public Exception getLastError()
	{
		return exception;
	}
	
	@Override
	public Item getItem()
	{
		return item;
	}
	
	public int getLastProgress()
	{
		return lastProgress;
	}

//METHODS
	
	/**
	 * Method resets the progress and runs the task in a new thread
	 */
	@Override
	public void start()
	{
		Log.d(TAG, "Start Task: " + id);
		try
		{
			((ProgressObserver) item).resetProgress();
			new Thread(this).start();
		}
		catch (Exception e)
		{
			exception = e;
			errorMessage = e.getMessage();
			setStatus(TaskStatuses.ERROR);
		}
		
		//Store the task start time
		setLastExecutionTime(new Date());
	}
	
	/**
	 * Method to stop task.
	 * Invokes the remove task in the task manager.
	 * 
	 * @see PersistentTaskManager#removeTask(Task task)
	 */
	@Override
	public void stop()
	{
		PersistentTaskManager.getInstance().removeTask(this);
	}

	@Override
	public void registerObserver(TaskObserver observer)
	{
		if (observers == null)
		{
			observers = new CopyOnWriteArrayList<TaskObserver>();
		}
		
		for (TaskObserver o : observers)
		{
			//only one observer per class is kept
			if (o.getClass() == observer.getClass())
			{
				observers.remove(o);
				break;
			}
		}
		
		observers.add(observer);			
	}

	@Override
	public void removeObserver(TaskObserver o)
	{
		// An observer that is not registered is ignored.
		int i = observers.indexOf(o);
		if (i >= 0)
		{
			observers.remove(i);
		}
	}

	@Override
	public void notifyObservers()
	{
		if (observers != null)
		{
			for (TaskObserver observer : observers)
			{
				observer.update(this);
			}
		}
	}
	
	public Date getCreationDate()
	{
		return creationDate;
	}	
	
	public Locations getLocation()
	{
		return location;
	}
	
	/**
	 * Observers run synchronously on the caller's thread; BackupTaskObserver reacts to RUNNING by
	 * calling start.
	 */
	public void setStatus(TaskStatuses status)
	{
		this.status = status;
		notifyObservers();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	
	public List<TaskObserver> getObservers()
	{
		return observers;
	}
	
	@Override
	public void addProgressObserver(ProgressObserver observer)
	{
		// Null only after loading from the task file: re-hook this task to the item and rebuild
		// the child-to-parent progress chain.
		if (progressObservers == null)
		{
			progressObservers = new HashSet<ProgressObserver>();
			item.addProgressObserver(this);
			checkProgressTree(item);
		}
		
		for (ProgressObserver o : progressObservers)
		{
			//only one observer per class is kept
			if (o.getClass() == observer.getClass())
			{
				progressObservers.remove(o);
				// Leaving right after remove keeps the HashSet iterator from throwing
				// ConcurrentModificationException.
				break;
			}
		}
		
		progressObservers.add(observer);			
	}

	@Override
	public void removeProgressObserver(ProgressObserver observer)
	{
		if (progressObservers != null)
		{
			progressObservers.remove(observer);
		}
	}

	@Override
	public Set<ProgressObserver> getProgressObservers()
	{
		return progressObservers;
	}

	@Override
	public void notifyProgressObservers(int progress)
	{
		if (progressObservers != null)
		{
			for (ProgressObserver observer : progressObservers)
			{
				observer.progress(this, progress);
			}
		}
	}

	@Override
	public void progress(ProgressObservable progressSource, int progress)
	{
		// Caches the value and re-publishes it with this task as the source.
		lastProgress = progress;
		notifyProgressObservers(progress);
	}

	@Override
	public void resetProgress()
	{
		lastProgress = 0;
	}
	
	@Override
	public void beforeRestoreStart(Item item)
	{
		//nothing to do here
	}

	@Override
	public void afterRestoreEnd(Item item)
	{
		//nothing to do here
	}	
	
	//registers each item as progress observer of its children, recursively
	private static void checkProgressTree(Item root)
	{
		if (root.getChildren() != null)
		{
			for (Item child : root.getChildren())
			{
				// Every item that has children must implement ProgressObserver, or this cast
				// throws.
				child.addProgressObserver((ProgressObserver) root);
				checkProgressTree(child);
			}
		}
	}
}
