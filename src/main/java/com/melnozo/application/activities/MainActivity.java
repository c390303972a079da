/*
 * Main screen of the backup app, where the user starts backups, picks a restore source, and runs,
 * cancels or removes queued tasks. On create it checks for root access on a background thread and
 * sets up the schedule triggers. Backups are built here from BackupOptions and the selected items.
 * Restore tasks come back from RestoreActivity through taskManager's extra slot and are collected
 * in onActivityResult. Dropbox linking is asynchronous: requestDbxLink is set before the link
 * screen opens, and onResume completes the action once the user returns.
 */
package com.melnozo.application.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.google.analytics.tracking.android.EasyTracker;
import com.melnozo.application.R;
import com.melnozo.application.adapters.TaskHolder;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.application.utils.ShareViaHelper;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.storage.DropBoxFile;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.AbstractTask;
import com.melnozo.model.tasks.BackupParams;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.BackupTaskObserver;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.RestoreTask;
import com.melnozo.model.tasks.Scheduler;
import com.melnozo.model.tasks.Task;
import com.melnozo.model.tasks.TaskStatuses;
import com.melnozo.model.triggers.TriggerFactory;
import com.melnozo.model.utils.BackupItems;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Each created task registers taskAdapter as an observer, so status and progress changes reach the
 * task list.
 */
public class MainActivity extends AbstractNavigationActivity
{
    public static final String TAG = "MLOG: " + MainActivity.class.getSimpleName();
    /**
     * Request code passed when opening RestoreActivity.
     */
    private static final int SELECT_ITEMS_FOR_RESTORE = 1;

    // time from last back button press
    private long lastPress;

    /**
     * Set before Dropbox linking starts; onResume clears it and reopens the Dropbox restore source
     * once an account is linked.
     */
    private boolean requestDbxLink = false; // set if user logical wants to login dropbox

    public MainActivity()
    {
        // The context menu and layout go to the base class, which sets up the shared screen.
        super(R.menu.context_backup, R.layout.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The result is written into the BackupOptions singleton when the thread ends. Tasks
        // created before then copy the earlier root-access value into their StorageSettings.
        new CheckRoot().start();

        //Here we initialize all the triggers for the backups schedules
        TriggerFactory.initializeAllTriggers(getApplicationContext());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        EasyTracker.getInstance(this).activityStart(this);

        ShareViaHelper.onStart(this);
        ShareViaHelper.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the known backup items into the cache directory each time the activity stops, so
        // the list outlives the process.
        BackupItems.getInstance().save( new LocalFile( getCacheDir().getPath() + "/" + BACKUP_ITEMS_FILE ) );

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // if we request link Dropbox account and user sets it up
        // we come back here after the link activity
        if( requestDbxLink )
        {
            requestDbxLink = false;
            // Returning from the link screen without linking only clears the flag, so the user has
            // to tap the source again.
            if(dbxAccountManager.hasLinkedAccount())
            {
                try
                {
                    DbxFileSystem fileSystem = getDropboxFileSystem();
                    // Blocks until the first Dropbox sync finishes, so the restore screen can see
                    // the archives already on Dropbox.
                    fileSystem.awaitFirstSync();

                    View dbx = findViewById( R.id.id_from_dropbox );
                    // Acts as if the Dropbox source button had been clicked. This works now
                    // because the account is linked, so it opens RestoreActivity with the DROPBOX
                    // source.
                    onSelectSourceStorage( dbx );
                }
                catch(DbxException e)
                {
                    // A sync failure is rethrown unchecked, which ends the activity instead of
                    // leaving a half-linked state.
                    throw new RuntimeException("error.dropboxfilesystem.failed", e);
                }
            }
        }
    }

    public void onSelectSourceStorage(View view)
    {
        // Stays null for an unlinked Dropbox account and for unknown view ids, so no restore
        // screen opens in those cases.
        Locations selected = null;

        switch( view.getId() )
        {
            case R.id.id_from_sd_card:
                selected = Locations.SD_CARD;
                break;

            case R.id.id_from_external:
                selected = Locations.DEVICE_STORAGE;
                break;

            case R.id.id_from_dropbox:
                if( !dbxAccountManager.hasLinkedAccount() )
                {
                    // request link
                    // after result make automatic click on this button
                    requestDbxLink = true;
                    dbxAccountManager.startLink(this, REQUEST_LINK_TO_DROPBOX);
                }
                else
                {
                    selected = Locations.DROPBOX;
                }
                break;
        }

        if( selected != null )
        {
            Intent intent = new Intent(this, RestoreActivity.class);
            intent.putExtra(SELECTED_SOURCE, selected );
            // The result arrives in onActivityResult. Any request code other than
            // CHANGE_DEFAULT_SMS_APP goes through the result-code branches there.
            startActivityForResult(intent, SELECT_ITEMS_FOR_RESTORE);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }



    /**
     * Finishes the restore flow. RestoreActivity leaves its built task in taskManager's extra slot
     * and returns only the TASK_MODE flag in the intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The default SMS app change only refreshes the task list, whatever the result code.
        if( requestCode == CHANGE_DEFAULT_SMS_APP )
        {
            taskAdapter.notifyUIThread();
        }
        else if (resultCode == RESULT_OK && data != null)
        {
            // some more error checks please
            if( taskManager.getExtra() != null )
            {
                Task task = (Task) taskManager.getExtra();
                // The slot is cleared at once so a later result cannot queue the same task twice.
                taskManager.setExtra( null );
                taskManager.addTask(task);

                // The cast assumes RestoreActivity is the only screen that fills the extra slot.
                // The task starts in INIT, and runTasks later moves it to WAITING.
                task.registerObserver(taskAdapter);
                ((RestoreTask)task).addProgressObserver(taskAdapter);
                ((RestoreTask)task).setStatus(TaskStatuses.INIT);
            }

            if( data.getBooleanExtra(TASK_MODE, false) )
            {
                // Index 2 is the tasks tab, so the user lands on the newly queued restore. A
                // cancelled restore sets index 1 instead.
                navigationIndex = 2;
            }
        }
        else if( resultCode == RESULT_CANCELED )
        {
            navigationIndex = 1;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // The base class handles shared items first. Only items it does not consume are handled
        // here, and any other id returns false.
        if( !super.onActionItemClicked(mode, item) )
        {
            switch ( item.getItemId() )
            {
                case R.id.remove_task:
                    confirmRemoveTask();
                    break;

                case R.id.backup_options:
                    uncheckAllEnabled = false;
                    startActivity( new Intent( this, BackupOptionsActivity.class ) );
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Show yes/no dialog to user in order remove selected tasks from task list.
     */
    private void confirmRemoveTask()
    {
        // The Yes button removes every selected task and closes the action mode. No just closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_removing_tasks_confirm).setTitle(R.string.label_confirmation);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                removeTask();
                actionMode.finish();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void removeTask()
    {
        // Tasks are removed from taskManager while the adapter is scanned. The adapter's own list
        // changes only afterwards, in setItems, so the positions stay valid during the loop.
        int taskListSize = taskAdapter.getCount();
        for(int i = 0; i < taskListSize; ++i)
        {
            TaskHolder task = (TaskHolder) taskAdapter.getItem(i);
            if( task.isSelected() )
            {
                taskManager.removeTask( task.getTask() );
            }
        }

        // Rebuilds the adapter from taskManager so the removed rows disappear.
        taskAdapter.setItems( taskManager.listTask() );
        taskAdapter.notifyDataSetChanged();
    }

    private void runTasks()
    {
        // select the tasks
        List<AbstractTask> tasks = new ArrayList<AbstractTask>();
        int taskListSize = taskAdapter.getCount();
        for(int i = 0; i < taskListSize; ++i)
        {
            TaskHolder task = (TaskHolder) taskAdapter.getItem(i);
            if( task.isSelected() )
            {
                tasks.add( (AbstractTask)task.getTask() );
            }
        }

        for(AbstractTask task : tasks)
        {
            task.registerObserver(new BackupTaskObserver());
            task.registerObserver(taskAdapter);
            // A progress observer is added only when the task has no observer list yet. Re-running
            // a task therefore does not register taskAdapter twice for progress.
            if(task.getProgressObservers() == null)
                task.addProgressObserver(taskAdapter);
            if(task instanceof BackupTask) {
                BackupTask backupTask = (BackupTask)task;
                // Settings are filled from the current BackupOptions only when the task has none.
                // Tasks from createBackupTask or RestoreActivity already carry settings and keep
                // them.
                if(backupTask.getParams().getSettings() == null){
                    StorageSettings appSettings = new StorageSettings();
                    appSettings.setContext(this.getBaseContext());
                    appSettings.setRootAccess(BackupOptions.getInstance().isRootAccess());
                    appSettings.setDataOnly(BackupOptions.getInstance().isDataOnly());
                    appSettings.setDoubleProtect(BackupOptions.getInstance().isDoubleProtect());
                    backupTask.getParams().setSettings(appSettings);

                    if( backupTask.getParams().getDestination() != null && backupTask.getParams().getDestination() instanceof DropBoxFile )
                    {
                        // A Dropbox destination is rebuilt with the current Dropbox file system,
                        // but only in this no-settings case.
                        backupTask.getParams().setDestination( new DropBoxFile(STORAGE_PATH, getDropboxFileSystem() ) );
                    }
                }

            } else if(task instanceof RestoreTask) {
                RestoreTask restoreTask = (RestoreTask)task;
                if(restoreTask.getSettings() == null){
                    StorageSettings appSettings = new StorageSettings();
                    appSettings.setContext(this.getBaseContext());
                    appSettings.setRootAccess(BackupOptions.getInstance().isRootAccess());
                    appSettings.setDataOnly(BackupOptions.getInstance().isDataOnly());
                    appSettings.setDoubleProtect(BackupOptions.getInstance().isDoubleProtect());
                    restoreTask.setSettings(appSettings);
                }
            }

            // WAITING marks the task as queued to run. Observers registered above see this change.
            task.setStatus(TaskStatuses.WAITING);
        }

        // update view
        taskAdapter.setItems( taskManager.listTask() );
        taskAdapter.notifyDataSetChanged();
    }

    public void onTaskItemClicked(View view)
    {
        // Row click handler: it looks for the first CheckBox or ImageButton child, whichever comes
        // first. A row whose checkbox comes first never reaches its cancel button.
        LinearLayout layout = (LinearLayout)view;
        CheckBox checkBox = null;
        ImageButton cancelButton = null;

        int childCount = layout.getChildCount();
        for(int i = 0; i < childCount; ++i)
        {
            View v = layout.getChildAt(i);
            if(v instanceof CheckBox)
            {
                checkBox = (CheckBox)v;
                break;
            }
            if(v instanceof ImageButton)
            {
                cancelButton = (ImageButton)v;
                break;
            }
        }

        // A disabled checkbox falls through to the cancel branch, but cancelButton is null when
        // the checkbox was found first. In that case the click does nothing.
        if( checkBox != null && checkBox.isEnabled() )
        {
            checkBox.toggle();
            // Routes through onTaskSelected so a row click and a direct checkbox tap update
            // selection the same way.
            onTaskSelected(checkBox);
        }
        else if(cancelButton != null) // cancel button available?
        {
            onTaskCancel(cancelButton);
        }
    }

    public void onTaskSelected(View view)
    {
        CheckBox checkBox = (CheckBox) view;
        // Each checkbox carries its adapter position as its tag. That position indexes the
        // TaskHolder.
        Integer position = (Integer) checkBox.getTag();
        lastClickedItemPosition = position;

        TaskHolder taskHolder = (TaskHolder) taskAdapter.getItem(position);
        taskHolder.setSelected( checkBox.isChecked() );

        taskAdapter.notifyDataSetChanged();
        updateTaskListActionMode();
    }

    public void onTaskCancel(View view)
    {
        // The position is captured when the dialog opens, so Yes acts on the row that was clicked.
        final Integer position = (Integer) view.getTag();
        lastClickedItemPosition = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_cancel_task_confirm).setTitle(R.string.label_confirmation);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                TaskHolder taskHolder = (TaskHolder) taskAdapter.getItem(position);
                Task task = taskHolder.getTask();

                // Only backup tasks can be cancelled. For other task types, Yes closes the dialog
                // without any change.
                if(task instanceof BackupTask){

                    ((BackupTask)task).cancel();
                    taskAdapter.notifyDataSetChanged();
                }

            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void updateTaskListActionMode()
    {
        // Counts the selected rows, starting the action mode if needed and otherwise refreshing
        // its menu. With 3 selected the title becomes "3 " plus the label_selected text. With 0
        // selected the action mode is started if needed and then finished at once.
        int taskListSize = taskAdapter.getCount();
        int countSelected = 0;
        for(int i = 0; i < taskListSize; ++i)
        {
            TaskHolder task = (TaskHolder) taskAdapter.getItem(i);
            if(task.isSelected() )
            {
                countSelected++;
            }
        }

        if( actionMode == null )
        {
            actionMode = startSupportActionMode(this);
        }
        else
            actionMode.invalidate();

        if( countSelected > 0 )
        {
            String title = countSelected + " " + getResources().getString(R.string.label_selected);
            actionMode.setTitle(title);
        }
        else
        {
            actionMode.finish();
        }
    }

    public void onStartBackup(View view)
    {
        // Destination comes from the chosen location. For SD_CARD it falls back to device storage
        // when no card is mounted.
        File dest = null;

        BackupOptions options = BackupOptions.getInstance();
        switch( options.getLocationSelected() )
        {
            case DEVICE_STORAGE:
                // The path is the storage root followed by DATA_PATH and then STORAGE_PATH.
                dest = new LocalFile(externalLocations.get(Locations.DEVICE_STORAGE).toString() + DATA_PATH + STORAGE_PATH );
                break;

            case SD_CARD:
                if(externalLocations.containsKey(Locations.SD_CARD))
                {
                    dest = new LocalFile(externalLocations.get(Locations.SD_CARD).toString() + DATA_PATH + STORAGE_PATH);
                }
                else
                {
                    dest = new LocalFile(externalLocations.get(Locations.DEVICE_STORAGE).toString() + DATA_PATH + STORAGE_PATH );
                }
                break;
            case DROPBOX:
                DbxFileSystem fileSystem = getDropboxFileSystem();
                if(fileSystem != null)
                {
                    // Backups go to STORAGE_PATH inside Dropbox, without the local DATA_PATH
                    // prefix.
                    dest = new DropBoxFile(STORAGE_PATH, fileSystem );
                } else
                {
                    // With no Dropbox file system, linking starts and the method returns without
                    // creating a task. After a successful link, onResume opens the Dropbox restore
                    // source rather than repeating this backup.
                    requestDbxLink = true;
                    dbxAccountManager.startLink(this, REQUEST_LINK_TO_DROPBOX);
                    return;
                }
                break;
        }

        Item itemToBackup = applicationAdapter.getSelectedItems();
        // Nothing is queued if no item is selected, but the action mode still ends and the tasks
        // tab is still shown.
        createBackupTask( itemToBackup, dest, options.getScheduler());
        if( actionMode != null )
            actionMode.finish();

        // move to task tab
        actionBar.setSelectedNavigationItem( 2 );
    }

    public void onTaskRun(View view)
    {
        runTasks();
        if( actionMode != null )
            actionMode.finish();
    }

    /**
     * Returns false and creates no task when the selected root item has no children (null or
     * empty). On success the task is registered in taskManager and left in INIT until the user
     * runs it.
     */
    private boolean createBackupTask(Item itemToBackup, File destination, Scheduler scheduler)
    {
        boolean isOK = false;
        // Check if an item was actually selected
        if(itemToBackup.getChildren() != null && itemToBackup.getChildren().size() != 0)
        {
            Log.d(TAG,"createBackupTask: children = " + itemToBackup.getChildren());

            if( itemToBackup.getChildren() != null )
            {
                Log.d(TAG,"createBackupTask: children = " + itemToBackup.getChildren().size());
                for (Item group : itemToBackup.getChildren()) {
                    Log.d(TAG, "createBackupTask: groups = " + group.getType());
                    // Logs each selected entry: by name for application groups, by type for
                    // everything else.
                    for (Item child : group.getChildren()) {
                        Log.d(TAG, "createBackupTask: item = " + ((group.getType().equals(ItemTypes.APPLICATIONS))? child.getName():child.getType()));
                    }
                }
            }

            StorageSettings appSettings = new StorageSettings();
            appSettings.setContext(this.getBaseContext());
            appSettings.setRootAccess(BackupOptions.getInstance().isRootAccess());
            appSettings.setDataOnly(BackupOptions.getInstance().isDataOnly());
            appSettings.setDoubleProtect(BackupOptions.getInstance().isDoubleProtect());

            // make temporary copy of started schedule
            Scheduler copy = new Scheduler( scheduler.getSelectedOption(), scheduler.getWeek(), scheduler.getDay(), scheduler.getTime() );
            BackupParams params = new BackupParams(destination, appSettings, copy );
            Locations selectedLocation = BackupOptions.getInstance().getLocationSelected();
            // Checked again here because the card may have been removed after onStartBackup chose
            // the destination.
            if( selectedLocation.equals( Locations.SD_CARD ) && !externalLocations.containsKey(Locations.SD_CARD))
            {
                // we set device storage if sdcard has been removed while user make some selection
                selectedLocation = Locations.DEVICE_STORAGE;
            }

            BackupTask backupTask = new BackupTask(itemToBackup, params, selectedLocation);

            Log.d(TAG,"createBackupTask: task created");

            taskManager.addTask(backupTask);

            Log.d(TAG, "createBackupTask: task added");

            backupTask.registerObserver( taskAdapter );
            // applicationAdapter also observes the task, so the app list can react to status
            // changes.
            backupTask.registerObserver( applicationAdapter );

            backupTask.addProgressObserver( taskAdapter );
            backupTask.setStatus(TaskStatuses.INIT);

            isOK = true;

            Log.d(TAG,"createBackupTask: finish");
        }
        return isOK;
    }

    @Override
    public void onBackPressed()
    {
        int osVer = Build.VERSION.SDK_INT;
        // On Android 3.x the back press exits at once. Other versions need a second press within 5
        // seconds.
        if (osVer == Build.VERSION_CODES.HONEYCOMB || osVer == Build.VERSION_CODES.HONEYCOMB_MR1 || osVer == Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            super.onBackPressed();
        }
        else
        {
            long current = System.currentTimeMillis();
            // lastPress starts at 0, so the first press always shows the toast. For example, a
            // press at time t sets lastPress to t. A second press at t+3000 ms exits (3000 ≤
            // 5000), and one at t+6000 ms shows the toast again.
            if ( (current - lastPress) > 5000)
            {
                Toast.makeText(getBaseContext(), R.string.label_press_back_again, Toast.LENGTH_LONG).show();
                lastPress = current;
            }
            else
                super.onBackPressed();
        }
    }

    /**
     * Runs the root query off the UI thread, because RootTools.isAccessGiven may block while su is
     * requested.
     */
    class CheckRoot extends Thread
    {
        public void run()
        {
            BackupOptions.getInstance().setRootAccess(RootTools.isAccessGiven());
        }
    }
}
