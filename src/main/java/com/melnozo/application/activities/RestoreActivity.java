/*
 * Restore screen, opened by MainActivity with a SELECTED_SOURCE location. It loads the archives
 * stored at that source on an AsyncTask and shows them in a list fragment. When the user starts a
 * restore, it builds a RestoreTask, hands it to MainActivity through taskManager's extra slot, and
 * finishes with RESULT_OK. Archives can also be deleted from the source on a background thread,
 * after which the list is re-read from what remains there. The list's selection state is saved in
 * and restored from the instance bundle as a boolean array.
 */
package com.melnozo.application.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.melnozo.application.R;
import com.melnozo.application.adapters.ApplicationAdapter;
import com.melnozo.application.fragments.RestoreFragment;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProtection;
import com.melnozo.model.items.ItemProtectionFactory;
import com.melnozo.model.items.ItemProtectionFactoryImpl;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.device.Device;
import com.melnozo.model.storage.DropBoxFile;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.RestoreTask;
import com.melnozo.model.tasks.Task;
import com.melnozo.model.utils.BackupItems;

/**
 * The activity itself is the listener for the confirm-removal dialog's Yes button.
 */
public class RestoreActivity extends AbstractBaseActivity implements DialogInterface.OnClickListener
{
    private Locations selectedSource;
    /**
     * Builds the ItemProtection used to read and delete archives. The same factory serves loading
     * and removal.
     */
    private ItemProtectionFactory itemProtectionFactory = new ItemProtectionFactoryImpl();
    /**
     * Kept so onDestroy can cancel the load and dismiss its progress dialog.
     */
    private BackupLoadingTask loadingTask;

    public RestoreActivity()
    {
        super(R.menu.context_restore, R.layout.main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // add extra settings only for this page
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowTitleEnabled( true );
        // Entry 1 of the action list gives the page title.
        actionBar.setTitle( getResources().getTextArray(R.array.action_list_view)[1] );

        // Must be read before getSourceFile, which switches on this value.
        selectedSource = (Locations)getIntent().getSerializableExtra(SELECTED_SOURCE);

        File source = getSourceFile();

        // The adapter starts with no items. BackupLoadingTask fills it once the archives are read.
        applicationAdapter = new ApplicationAdapter(this, R.layout.main_group_list_view, R.layout.main_list_view, null);

        ListFragment mainFragment = new RestoreFragment();
        mainFragment.setListAdapter(applicationAdapter);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_container, mainFragment);
        fragmentTransaction.commit();

        loadingTask = new BackupLoadingTask(this);
        loadingTask.execute( source );
    }

    @Override
    protected void onDestroy()
    {
        // The list loads again in the next instance; this one's dialog goes with its window, and
        // a cancelled load no longer dismisses it or refreshes this adapter.
        loadingTask.cancel(false);
        // progressDialog is never null here, because execute runs onPreExecute synchronously on
        // the UI thread.
        loadingTask.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the adapter's selection flags so a recreated activity can restore them in
        // onRestoreInstanceState.
        outState.putBooleanArray(APPLICATION_ADAPTER_SAVE, applicationAdapter.saveState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        applicationAdapter.restoreState(savedInstanceState.getBooleanArray(APPLICATION_ADAPTER_SAVE));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        updateActionMode();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;

        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // RESULT_CANCELED tells MainActivity to show navigation index 1.
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                consumed = true;
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        if( !super.onActionItemClicked(mode, item) )
        {
            switch (item.getItemId())
            {
                case R.id.remove_archive:
                    confirmRemoveArchive();
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    @Override
    protected int getCountSelectedItems()
    {
        // Counts only selected non-group rows, so selected group headers are not included in the
        // action mode count.
        return applicationAdapter.getCountSelectedNonGroupItems();
    }

    @Override
    protected void uncheckAll()
    {
        applicationAdapter.deselectAll();
        applicationAdapter.notifyDataSetChanged();
    }

    private Task createRestoreTask()
    {
        File source = getSourceFile();

        // getSelectedItems(true) gives the root of the selected archive entries. The removal
        // dialog uses the same call.
        Item itemToRestore = applicationAdapter.getSelectedItems(true);

        StorageSettings appSettings = new StorageSettings();
        appSettings.setContext( this.getBaseContext() );
        // Only the context and root access are set. MainActivity.runTasks does not replace these
        // settings, because it fills settings only when they are null.
        appSettings.setRootAccess( BackupOptions.getInstance().isRootAccess() );

        return new RestoreTask(itemToRestore, source, appSettings, selectedSource);
    }

    public void onStartRestore(View view)
    {
        Task restoreTask = createRestoreTask();
        // The task object goes through taskManager instead of the Intent.
        // MainActivity.onActivityResult takes it from there and clears the slot.
        taskManager.setExtra( restoreTask );

        Intent output = new Intent();
        // TASK_MODE set to true makes MainActivity switch to the tasks tab.
        output.putExtra(TASK_MODE, true);

        setResult(RESULT_OK, output);
        finish();
    }

    private File getSourceFile()
    {
        File source = null;
        // Each location is mapped to storage root + DATA_PATH + STORAGE_PATH, or to STORAGE_PATH
        // on Dropbox, the same paths MainActivity writes backups to.
        switch( selectedSource )
        {
            case DEVICE_STORAGE:
                source = new LocalFile(externalLocations.get(Locations.DEVICE_STORAGE).toString() + DATA_PATH + STORAGE_PATH );
                break;

            case SD_CARD:
                source = new LocalFile(externalLocations.get(Locations.SD_CARD).toString() + DATA_PATH + STORAGE_PATH );
                break;

            case DROPBOX:
                source = new DropBoxFile(STORAGE_PATH, getDropboxFileSystem() );
                break;
        }

        return source;
    }

    private void confirmRemoveArchive()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_removing_confirm).setTitle(R.string.label_confirmation);
        builder.setPositiveButton(R.string.button_yes, this);
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs on ArchiveRemoveThread. It deletes the selected archive from the source, then rebuilds
     * the list from what the source still holds, so the adapter matches storage.
     */
    private void removeArchive(Item selectedArchive)
    {
        // get archive
        File src = getSourceFile();
        ItemProtection protectionSetting = itemProtectionFactory.createItemProtection(new Device());
        protectionSetting.unprotect(selectedArchive, src);

        // refresh list from what is left on storage
        Item selectedItems = protectionSetting.getProtectedItem( ItemTypes.DEVICE, src );

        // The re-read item is reconciled through BackupItems, the same way the initial load is,
        // before the adapter is updated.
        Item actualItem = BackupItems.getInstance().getActualBackupItem( selectedItems );

        applicationAdapter.updateItemsFromRootItem( actualItem );
        // Called from the background thread, through the adapter's threadSafeUpdate method.
        applicationAdapter.threadSafeUpdate();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // The indeterminate dialog stays up until ArchiveRemoveThread finishes.
        ProgressDialog waitRemoveDialog = new ProgressDialog(this);
        waitRemoveDialog.setTitle(getResources().getString(R.string.label_please_wait));
        waitRemoveDialog.setMessage(getResources().getString(R.string.label_removing_process));
        waitRemoveDialog.setIndeterminate(true);
        waitRemoveDialog.show();

        // start thread for removing
        ArchiveRemoveThread remove = new ArchiveRemoveThread(applicationAdapter.getSelectedItems(true), waitRemoveDialog);
        remove.start();

        if(actionMode != null)
            actionMode.finish();
    }

    /**
     * Loading Backup list
     */
    class BackupLoadingTask extends AsyncTask<File, String, String>
    {
        private ProgressDialog progressDialog;
        private Context context;

        public BackupLoadingTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.label_progress_loading));
            progressDialog.show();

        }

        @Override
        protected String doInBackground(File... source){

            Log.d(TAG, "Loading backup items for restoring ...");

            ItemProtection protectionSettings = itemProtectionFactory.createItemProtection( new Device() );
            // The DEVICE-type item read from the source is the root of every archive listed.
            Item backupItem = protectionSettings.getProtectedItem( ItemTypes.DEVICE, source[0]);

            Item actualItem = BackupItems.getInstance().getActualBackupItem( backupItem );
            applicationAdapter.updateItemsFromRootItem( actualItem );

            Log.d(TAG, "Loading backup items finished");

            // The returned string has no effect on onPostExecute.
            return "finish";
        }

        @Override
        protected void onPostExecute(String s){
            progressDialog.dismiss();
            applicationAdapter.threadSafeUpdate();
        }
    }

    /**
     * Deletes one selected archive selection off the UI thread, then dismisses the wait dialog
     * that onClick opened.
     */
    class ArchiveRemoveThread extends Thread
    {
        private Item item;
        private ProgressDialog dialog;

        ArchiveRemoveThread(Item item, ProgressDialog dialog)
        {
            this.item = item;
            this.dialog = dialog;
        }

        @Override
        public void run()
        {
            removeArchive( item );
            dialog.dismiss();
        }
    }
}
