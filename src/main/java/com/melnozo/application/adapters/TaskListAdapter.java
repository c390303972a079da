/*
 * Turns the task manager's backup and restore tasks into list rows and keeps those rows in step
 * with task events. The constructor wraps each task in a TaskHolder and subscribes to its status
 * and progress events. A status change rebuilds the holder list on the handler's thread and
 * refreshes the list. A progress event stores a value on the matching holder and posts a message
 * to the handler. getView builds each row from its holder, and restore callbacks block on a
 * semaphore until notifyUIThread() is called.
 */
package com.melnozo.application.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnozo.application.R;
import com.melnozo.application.utils.DateHelper;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.ProgressObserver;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.ItemHolding;
import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.tasks.RestoreTask;
import com.melnozo.model.tasks.Schedule;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.tasks.Task;
import com.melnozo.model.tasks.TaskObserver;
import com.melnozo.model.tasks.TaskStatuses;
import com.melnozo.model.utils.StringsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class TaskListAdapter extends BaseAdapter implements TaskObserver, ProgressObserver {
	
	public static final String TAG = "MLOG: " + TaskListAdapter.class.getSimpleName();
	
	private Context context;
	private int layoutResourceId;
	private PersistentTaskManager taskManager;

	private List<TaskHolder> items = new ArrayList<>();
	
	/**
	 * Starts with zero permits, so each acquire() in the restore callbacks waits until
	 * notifyUIThread() releases one; one release unblocks one wait.
	 */
	private Semaphore semaphore = new Semaphore(0);
	
	private final Handler handler = new ListUpdateHandler(this);
	private Handler restoreHandler;
	
	/**
	 * Every task from the manager must implement ProgressObservable, or the cast below throws
	 * ClassCastException. The adapter registers as both progress and status observer of each task.
	 */
	public TaskListAdapter(Context context, int layoutResourceId, PersistentTaskManager taskManager, Handler restoreHandler) {
	
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.taskManager = taskManager;
		this.restoreHandler = restoreHandler;
		
		for (Task task : this.taskManager.listTask()) {
			items.add(new TaskHolder(task));
			((ProgressObservable) task).addProgressObserver(this);
			task.registerObserver(this);
		}
	}
	
	/**
	 * Must be called once for each message sent to restoreHandler, or the task thread stays
	 * blocked.
	 */
	public void notifyUIThread() {
		semaphore.release();
	}

	/**
	 * Selection is remembered by task id rather than position, so a task keeps its checkbox state
	 * when the list is reordered or other tasks are added or removed. Ids not in the new list are
	 * dropped.
	 */
	public void setItems(List<Task> tasks) {
		Set<Long> selectedItems = new HashSet<>();
		Iterator<TaskHolder> iter = items.iterator();
		while (iter.hasNext()) {
			TaskHolder item = iter.next();
			if (item.isSelected()) {
				selectedItems.add(item.getTask().getId());
			}
		}
		items.clear();
		Iterator<Task> taskIter = tasks.iterator();
		while (taskIter.hasNext()) {
			Task task = taskIter.next();
			items.add(new TaskHolder(task, selectedItems.contains(task.getId())));
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than throwing for a position past the end.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across a rebuild in setItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each call inflates a fresh row, choosing the layout from the running state. The task
		// must implement ItemHolding for the cast below.
		TaskHolder holder = items.get(position);
		
		Task task = holder.getTask();
		Item item = ((ItemHolding)task).getItem();
		
		boolean cancel = false;
		if (task instanceof BackupTask) {
			cancel = ((BackupTask)task).isCancel();
		}
		
		LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
		
		// A backup that is being cancelled counts as not running; for example, a WAITING backup
		// with isCancel() true gets task_list_view.
		boolean isRunning = (task.getLastStatus().equals(TaskStatuses.RUNNING) ||
						     task.getLastStatus().equals(TaskStatuses.WAITING) ||
						     task.getLastStatus().equals(TaskStatuses.LIVE)) && !cancel;
		
		View row = layoutInflater.inflate(isRunning ? R.layout.task_list_run_view : R.layout.task_list_view, parent, false);
		
		TextView text_summ = (TextView)row.findViewById(R.id.label_task_summ);
		TextView text = (TextView)row.findViewById(R.id.label_task_item);
		TextView text_info = (TextView)row.findViewById(R.id.label_task_info);
		
		float fontSize = row.getResources().getConfiguration().fontScale;
		// With a system font scale above 1.0, the row text is fixed at 10sp.
		if (fontSize > 1.0f) {
			text_summ.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			if (text_info != null) {
				text_info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
		}
	
		ProgressBar progress_bar = (ProgressBar)row.findViewById(R.id.task_progress);
		
		if (progress_bar != null) {
			// WAITING and LIVE have no percentage to show, so the bar spins; otherwise it shows
			// the holder's last reported progress.
			if (task.getLastStatus().equals(TaskStatuses.WAITING) || task.getLastStatus().equals(TaskStatuses.LIVE)) {
				progress_bar.setIndeterminate(true);
			} else {
				progress_bar.setIndeterminate(false);
				progress_bar.setProgress(holder.getProgress());
			}
		}
		
		List<String> itemList = createListItems(item);
		// The summary counts leaf items. For example, a daily backup of three items to DROPBOX
		// reads label_backup, " 3 ", label_items, label_to, label_from_dropbox, label_daily,
		// joined by spaces.
		String textSumm = " " + itemList.size() + " " + row.getResources().getString(R.string.label_items);
		
		text.setText(formatListItems(itemList));
		
		String nextTimeLabel = null;
		
		Date lastExec = task.getLastExecutionTime();
		String labelLastRun = " ";
		
		if (task instanceof BackupTask) {
			BackupTask bt = (BackupTask)task;
			Schedule scheduler = bt.getParams().getScheduler();
			
			textSumm += " " + row.getResources().getString(R.string.label_to) + " ";
			
			if (bt.getLocation() != null) {
				switch (bt.getLocation()) {
					case DEVICE_STORAGE:
						textSumm += row.getResources().getString(R.string.label_from_external);
						break;
					case SD_CARD:
						textSumm += row.getResources().getString(R.string.label_from_sd_card);
						break;
					case DROPBOX:
						textSumm += row.getResources().getString(R.string.label_from_dropbox);
						break;
					default:
						break;
				}
			}
			
			if (scheduler.getSelectedOption().equals(ScheduleOptions.DAILY)) {
				textSumm += " " + row.getResources().getString(R.string.label_daily);
			} else if (scheduler.getSelectedOption().equals(ScheduleOptions.WEEKLY)) {
				textSumm += " " + row.getResources().getString(R.string.label_weekly);
			} else if (scheduler.getSelectedOption().equals(ScheduleOptions.LIVE)) {
				textSumm += " " + row.getResources().getString(R.string.label_live);
			}
			
			text_summ.setText(row.getResources().getString(R.string.label_backup) + textSumm);
			
			// Only backups have a schedule, so restore rows never get a next-run label.
			nextTimeLabel = DateHelper.nextEventFormatDate(lastExec, scheduler.getSelectedOption(), scheduler.getTime(), scheduler.getDay(), row);
			if (nextTimeLabel != null) {
				nextTimeLabel = row.getResources().getString(R.string.label_will_be_run) + " " + nextTimeLabel;
			}
		} else {	
			text_summ.setText(row.getResources().getString(R.string.label_restore) + textSumm);
		}
		
		// The line starts with a space. When both dates exist, it reads " <past
		// date>.\n<label_will_be_run> <next date>".
		if (lastExec != null) {
			labelLastRun += DateHelper.pastEventFormatDate(lastExec, row);
			if (nextTimeLabel != null) {
				labelLastRun += ".\n" + nextTimeLabel;
			}
		}
		
		// Status decides the background and info line. A task with a next-run label shows that
		// label in preference to the cancelling notice, because that branch is tested first.
		if (task.getLastStatus().equals(TaskStatuses.ERROR)) {
			
			final String dialogMessage = task.getLastError() != null ? Log.getStackTraceString(task.getLastError()) : "";	
			final String message = task.getLastError() != null ? task.getLastError().getMessage() : null;
			
			row.setBackgroundColor(0xFFF7C5C6);
			
			if (text_info != null) {
				text_info.setText(row.getResources().getString(R.string.label_last_run_failed) + labelLastRun);
				text_info.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

				text_info.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
						errorDialog.setMessage(dialogMessage);

						// the error key is the last word of the exception message
						String errorCode = null;
						if (message != null) {
							// If the message has no space, lastIndexOf gives -1, so the whole
							// message becomes the key.
							errorCode = message.substring(message.lastIndexOf(" ") + 1);
						}

						// The key is looked up in StringsHelper's resources. When the key is
						// unknown or there is no message, the generic unknown-error title is used.
						if (errorCode != null && StringsHelper.getInstance().getResources().containsKey(errorCode)) {
							errorDialog.setTitle(StringsHelper.getInstance().getResources().getString(errorCode));
						} else {
							errorDialog.setTitle(R.string.label_unknown_error);
						}

						errorDialog.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						});

						AlertDialog dialog = errorDialog.create();
						dialog.show();
						// The message view is looked up only after show(), once the dialog has
						// created its views; the stack trace text is then shrunk.
						TextView textView = (TextView) dialog.findViewById(android.R.id.message);
						if (textView != null) {
							textView.setTextSize(12);
						}
					}
				});	
			}
			
		} else if (task.getLastStatus().equals(TaskStatuses.SUCCESS)) {
			row.setBackgroundColor(0xFFBDFEDE);
			
			if (text_info != null) {
				text_info.setText(row.getResources().getString(R.string.label_last_run_success)  + labelLastRun);
			}
			
		} else if (task.getLastStatus().equals(TaskStatuses.CANCELED)) {
			row.setBackgroundColor(0xFFFFF6DF);
			if (text_info != null) {
				text_info.setText(row.getResources().getString(R.string.label_last_run_cancel)  + labelLastRun);
			}
		} else if (nextTimeLabel != null && text_info != null) {
			text_info.setText(nextTimeLabel);
		} else if (text_info != null && cancel) {
			text_info.setText(row.getResources().getString(R.string.label_task_cancelling));
		}
		
		CheckBox checkbox = (CheckBox)row.findViewById(R.id.checkbox_item_select);
		if (checkbox != null) {
			
			checkbox.setChecked(holder.isSelected());
			checkbox.setTag(position);

			// A backup being cancelled keeps its checkbox state but cannot be toggled.
			if (cancel) {
				checkbox.setEnabled(false);
			}
		} else {
			
			ImageButton cancelButton = (ImageButton)row.findViewById(R.id.item_cancel);
			if (cancelButton != null) {
				cancelButton.setTag(position);
				// Restore tasks get a disabled cancel button with the disabled icon.
				if (task instanceof RestoreTask) {
					cancelButton.setEnabled(false);
					cancelButton.setImageDrawable(row.getResources().getDrawable(R.drawable.icon_task_cancel_disabled));
				}
			}
		}
		
		return row;
	}
	
	@Override
	public void update(Task task) {
		
		Log.d(TAG, "UI STATUS " + task.getLastStatus());
		// The list is rebuilt from the manager on every status change, so selection survives but
		// it is reapplied by id. Rows change on the handler's thread, where the list reads them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setItems(taskManager.listTask());
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void progress(ProgressObservable task, int progress) {
		Log.d(TAG, "Progress received " + progress);
		// Only the first holder whose task equals the sender is updated. The handler message is
		// sent even when no holder matches.
		Iterator<TaskHolder> iter = items.iterator();
		while (iter.hasNext()) {
			TaskHolder holder = iter.next();
			if (holder.getTask().equals(task)) {
				holder.setProgress(progress);
				break;
			}
		}
		handler.sendMessage(handler.obtainMessage());
	}
	
	@Override
	public void resetProgress() {
	}
	
	// blocks until the UI thread calls notifyUIThread()
	@Override
	public void beforeRestoreStart(Item item) {
		try {
			// Sends message code 1 and waits on the semaphore, so the task thread pauses until the
			// UI side calls notifyUIThread().
			restoreHandler.sendEmptyMessage(1);
			semaphore.acquire();
		} catch (InterruptedException e) {
			Log.d(TAG, "Error during waiting default app changes:\n" + Log.getStackTraceString(e));
		}	
	}
	
	@Override
	public void afterRestoreEnd(Item item) {
		try {
			// Same handshake as beforeRestoreStart, with message code 2.
			restoreHandler.sendEmptyMessage(2);
			semaphore.acquire();
		} catch (InterruptedException e) {
			Log.d(TAG, "Error during waiting default app changes:\n" + Log.getStackTraceString(e));
		}	
	}
	
	/**
	 * Only clears the flags; the caller must refresh the list to show the change.
	 */
	public void deselectAll() {
		for (TaskHolder task : items) {
			task.setSelected(false);
		}
	}
	
	/**
	 * Selection is saved by position; restoreState only matches if the list has the same order.
	 */
	public boolean[] saveState() {
		boolean[] result = new boolean[items.size()];
		int i = 0;
		for (TaskHolder task : items) {
			result[i++] = task.isSelected();
		}
		return result;
	}
	
	/**
	 * The array must have at least items.size() entries, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void restoreState(boolean[] save) {
		int i = 0;
		for (TaskHolder task : items) {
			task.setSelected(save[i++]);
		}
	}
	
	private String formatListItems(List<String> itemList) {
		// Joins with ", "; an empty list gives an empty string.
		StringBuilder r = new StringBuilder();
	    for(Iterator<String> iter = itemList.iterator(); iter.hasNext();) {
	        r.append(iter.next());
	        if(iter.hasNext()) {
	            r.append(", ");
	        }
	    }
	    return r.toString();
	}
	
	private List<String> createListItems(Item root) {
		List<String> items = new ArrayList<>();
		createListItems(root, items);
		return items;
	}
	
	/**
	 * Walks the tree depth-first and collects only leaves. DEVICE nodes are never listed
	 * themselves, even without children. Application leaves keep their raw name, while other names
	 * are used as resource keys. For example, a device with a group holding two apps yields the
	 * two app names.
	 */
	private void createListItems(Item root, List<String> items) {
		if (root == null) {
			return;
		}
		List<Item> children = root.getChildren();
		if (!root.getType().equals(ItemTypes.DEVICE)) {
			if (children == null || children.isEmpty()) {
				if (root.getType().equals(ItemTypes.APPLICATION)) {
					items.add(root.getName());
				} else {
					items.add(StringsHelper.getInstance().getResources().getString(root.getName()));
				}
			}
		}
		if (children != null && !children.isEmpty()) {
			for (Item item : children) {
				createListItems(item, items);
			}
		}
	}
}
