/*
 * Adds action bar list navigation that swaps the content container between three fragments:
 * position 0 shows the backup item list over applicationAdapter, 1 shows the restore-source list
 * and 2 shows the task list over taskAdapter. onCreate builds the spinner, picks the starting
 * position from intent extras, loads saved backup options and items from the cache directory, and
 * builds both adapters. The task adapter gets a Handler whose messages, on KitKat and later, ask
 * to make this app the default SMS app and later hand that role back. The navigation position and
 * both adapters' selection states are saved to and restored from the instance Bundle. uncheckAll
 * and checkAll act on whichever adapter the selected position shows.
 */
package com.melnozo.application.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import com.melnozo.application.R;
import com.melnozo.application.adapters.ActionBarSpinnerAdapter;
import com.melnozo.application.adapters.ApplicationAdapter;
import com.melnozo.application.adapters.ItemHolder;
import com.melnozo.application.adapters.RestoreFromAdapter;
import com.melnozo.application.adapters.TaskHolder;
import com.melnozo.application.adapters.TaskListAdapter;
import com.melnozo.application.fragments.MainFragment;
import com.melnozo.application.fragments.RestoreFromFragment;
import com.melnozo.application.fragments.TaskFragment;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.device.DeviceProvider;
import com.melnozo.model.services.ApplicationService;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.TaskStatuses;
import com.melnozo.model.utils.BackupItems;
import com.melnozo.model.utils.Utilities;

import java.util.List;

public class AbstractNavigationActivity extends AbstractBaseActivity implements ActionBar.OnNavigationListener {

    /**
     * This request code is used both for becoming the default SMS app and for switching back.
     */
    protected final static int CHANGE_DEFAULT_SMS_APP = 2;
    /**
     * Defaults to 0, changes on every navigation selection and is reapplied in onResume.
     */
    protected int navigationIndex;
    protected ActionBar actionBar = null;
    protected TaskListAdapter taskAdapter;

    protected AbstractNavigationActivity(int contextMenuId, int contentViewId) {
        super(contextMenuId, contentViewId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data for the action bar list
        SpinnerAdapter spinnerAdapter = new ActionBarSpinnerAdapter(
                this, R.layout.support_simple_spinner_dropdown_item,
                getResources().getTextArray(R.array.action_list),
                getResources().getStringArray(R.array.action_list_view));
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(spinnerAdapter, this);
        // set tasks view
        // The selection callback may come later than onResume, which reapplies navigationIndex.
        if (getIntent().getBooleanExtra(TASK_MODE, false)) {
            // When both extras are set, TASK_MODE takes precedence.
            navigationIndex = 2;
            actionBar.setSelectedNavigationItem(2);
        } else if (getIntent().getBooleanExtra(RESTORE_MODE, false)) {
            navigationIndex = 1;
            actionBar.setSelectedNavigationItem(1);
        }
        // load saved backup options and items
        BackupOptions.getInstance().load(new LocalFile(this.getCacheDir().getPath() + "/" + AbstractBaseActivity.BACKUP_OPTIONS_FILE));
        BackupItems.getInstance().load(new LocalFile(this.getCacheDir().getPath() + "/" + AbstractBaseActivity.BACKUP_ITEMS_FILE));
        if (applicationAdapter == null) {
            // update items that should not be backed up
            ApplicationService applicationService = ApplicationService.getInstance();
            applicationService.setContext(this);
            DeviceProvider provider = new DeviceProvider();
            // The device root item is filtered through the saved backup items, then shown with
            // separate layouts for group rows and child rows.
            Item item = BackupItems.getInstance().getActualBackupItem(provider.getItem());
            applicationAdapter = new ApplicationAdapter(this, R.layout.main_group_list_view, R.layout.main_list_view, item);
        }
        if (taskAdapter == null) {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // What 1 shows a dialog; on OK, it records the current default SMS package and
                    // asks the system to make this package the default. What 2 hands the role back
                    // to the recorded package. Both cases do nothing below KitKat.
                    switch (msg.what) {
                        case 1:
                            if (Utilities.hasKitKat()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractNavigationActivity.this);
                                builder.setMessage(R.string.label_attention_default_app).setTitle(R.string.label_attention_title);
                                builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // The package is recorded before the change so that
                                        // message 2 has a package to restore.
                                        Utilities.defaultSmsApp = android.provider.Telephony.Sms.getDefaultSmsPackage(AbstractNavigationActivity.this);
                                        Intent intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                        intent.putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, AbstractNavigationActivity.this.getPackageName());
                                        startActivityForResult(intent, CHANGE_DEFAULT_SMS_APP);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            break;
                        case 2:
                            if (Utilities.hasKitKat()) {
                                if (Utilities.defaultSmsApp != null) {
                                    Intent setSmsAppIntent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                    setSmsAppIntent.putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, Utilities.defaultSmsApp);
                                    setSmsAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(setSmsAppIntent, CHANGE_DEFAULT_SMS_APP);
                                    // The field is cleared so that a repeated message 2 does not
                                    // send the change request again.
                                    Utilities.defaultSmsApp = null;
                                }
                            }
                            break;
                    }
                }
            };
            taskAdapter = new TaskListAdapter(this, R.layout.task_list_view, taskManager, handler);
        }
    }

    @Override
    protected int getCountSelectedItems() {
        // Group header rows are excluded, which matches the count in checkAll.
        return applicationAdapter.getCountSelectedNonGroupItems();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is re-enabled on restart so that ending the action mode clears selections
        // again.
        uncheckAllEnabled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A negative index is skipped, such as a restored -1 when the action bar had no selection.
        if (navigationIndex >= 0) {
            actionBar.setSelectedNavigationItem(navigationIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected position and both adapters' selection arrays are saved so that
        // onRestoreInstanceState can reapply them.
        outState.putInt(MAIN_ACTIVITY_MODE, actionBar.getSelectedNavigationIndex());
        outState.putBooleanArray(APPLICATION_ADAPTER_SAVE, applicationAdapter.saveState());
        outState.putBooleanArray(TASK_ADAPTER_SAVE, taskAdapter.saveState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and before onResume, so onResume selects the restored position.
        navigationIndex = savedInstanceState.getInt(MAIN_ACTIVITY_MODE);
        applicationAdapter.restoreState(savedInstanceState.getBooleanArray(APPLICATION_ADAPTER_SAVE));
        taskAdapter.restoreState(savedInstanceState.getBooleanArray(TASK_ADAPTER_SAVE));
    }

    // actionbar list listener
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Position 0, and any position other than 1 or 2, gets the main fragment and backup menu.
        // contextMenuId is switched here so that the next action mode inflates the matching menu.
        ListFragment newFragment = new MainFragment();
        newFragment.setListAdapter(applicationAdapter);
        contextMenuId = R.menu.context_backup;
        // The fragment swap is skipped when this activity is finishing. navigationIndex is still
        // updated.
        if (!isFinishing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replace whatever is in the screen with new fragment.
            if (itemPosition == 1) { // restore from
                newFragment = new RestoreFromFragment();
                // The restore adapter is told whether an SD card location was found in onCreate.
                RestoreFromAdapter restoreAdapter = new RestoreFromAdapter(this, externalLocations.containsKey(Locations.SD_CARD));
                newFragment.setListAdapter(restoreAdapter);
            } else if (itemPosition == 2) { // tasks list
                newFragment = new TaskFragment();
                newFragment.setListAdapter(taskAdapter);
                contextMenuId = R.menu.context_task;
            }
            // persist the fragment to survive screen rotations without adapter reinitialization
            newFragment.setRetainInstance(true);
            ft.replace(R.id.content_container, newFragment);
            ft.commit();
        }
        navigationIndex = itemPosition;
        return true;
    }

    @Override
    protected void uncheckAll() {
        // The decision uses the action bar's current selection rather than navigationIndex.
        int position = actionBar.getSelectedNavigationIndex();
        if (position == 2) {
            taskAdapter.deselectAll();
            taskAdapter.notifyDataSetChanged();
        } else {
            applicationAdapter.deselectAll();
            applicationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void checkAll() {
        // On the task list, only tasks whose last status is not RUNNING, WAITING or LIVE are
        // selected and counted. For example, one RUNNING task and two others give a title count of
        // 2. Other positions select every item row and count only non-group rows, as in the base
        // class.
        int selected = 0;
        ListView listView = (ListView) this.findViewById(android.R.id.list);
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        int position = actionBar.getSelectedNavigationIndex();
        if (position == 2) {
            for (int i = 0, max = adapter.getCount(); i < max; i++) {
                TaskHolder holder = (TaskHolder) adapter.getItem(i);
                if ((holder != null) && !(holder.getTask().getLastStatus().equals(TaskStatuses.RUNNING) ||
                        holder.getTask().getLastStatus().equals(TaskStatuses.WAITING) || holder.getTask().getLastStatus().equals(TaskStatuses.LIVE))) {
                    holder.setSelected(true);
                    selected++;
                }
            }
        } else {
            List<ItemHolder> items = findCheckboxesForItemType(ItemTypes.values());
            for (ItemHolder ih : items) {
                ItemTypes type = ih.getItem().getType();
                ih.setSelected(true);
                if (!type.equals(ItemTypes.DATA) && !type.equals(ItemTypes.MEDIA) && !type.equals(ItemTypes.APPLICATIONS)) {
                    selected++;
                }
            }
        }
        // The adapter is refreshed whichever branch ran, and the title changes only when something
        // was selected.
        adapter.notifyDataSetChanged();
        if (selected > 0) {
            String title = selected + " " + getResources().getString(R.string.label_selected);
            actionMode.setTitle(title);
        }
    }

}
