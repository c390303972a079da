/*
 * Provides the shared behaviour for list screens whose rows carry checkboxes, with DATA, MEDIA and
 * APPLICATIONS acting as group rows over their child item types. onCreate sets the layout, loads
 * localized messages, initialises the shared task manager with the cache directory, collects
 * external storage locations and obtains the Dropbox account manager. Row and checkbox clicks
 * update ItemHolder selection in applicationAdapter: a group row passes its state down to its
 * children, and unchecking a child clears its group. updateActionMode then starts, retitles or
 * finishes the contextual action mode from the count that subclasses report. When the action mode
 * is destroyed, the bottom button is collapsed and, while uncheckAllEnabled is set, every
 * selection is cleared.
 */
package com.melnozo.application.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.melnozo.application.R;
import com.melnozo.application.adapters.ApplicationAdapter;
import com.melnozo.application.adapters.ItemHolder;
import com.melnozo.application.services.BroadcastTaskReceiver;
import com.melnozo.application.utils.ExternalStorage;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.utils.StringsHelper;
import com.melnozo.model.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class AbstractBaseActivity extends ActionBarActivity implements ActionMode.Callback {

    public static final String PACKAGE_NAME = "com.melnozo";
    public static final String DATA_PATH = "/MelnoZo";
    public static final String STORAGE_PATH = "/" + ItemTypes.DEVICE.toString();
    public static final String BACKUP_OPTIONS_FILE = "backup_options.xml";
    public static final String BACKUP_ITEMS_FILE = "backup_items.xml";
    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    public final String TAG = "MLOG: " + this.getClass().getSimpleName();
    /**
     * These are keys for Bundle state and intent extras; AbstractNavigationActivity reads
     * TASK_MODE and RESTORE_MODE as boolean extras.
     */
    protected final String MAIN_ACTIVITY_MODE = "main_activity_mode";
    protected final String TASK_MODE = "tasks";
    protected final String RESTORE_MODE = "restore";
    protected final String SELECTED_SOURCE = "source";
    protected final String APPLICATION_ADAPTER_SAVE = "app_adapter_save";
    protected final String TASK_ADAPTER_SAVE = "task_adapter_save";
    protected final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    protected final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * The two shared params instances differ only in height: HIDE_BUTTON collapses the bottom
     * button to zero height rather than changing its visibility.
     */
    protected static final LinearLayout.LayoutParams SHOW_BUTTON = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    protected static final LinearLayout.LayoutParams HIDE_BUTTON = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
    protected int contentViewId;
    protected ActionMode actionMode = null;
    /**
     * A value of 0 means onCreateActionMode inflates no menu; subclasses may reassign it before an
     * action mode starts.
     */
    protected int contextMenuId = 0;
    /**
     * Gates the uncheckAll call in onDestroyActionMode so a subclass can end the action mode
     * without losing selections.
     */
    protected boolean uncheckAllEnabled = true;
    /**
     * Holds -1 while no checkbox has been clicked; onCheckboxClicked sets it and
     * onPrepareActionMode reads it to decide whether to scroll.
     */
    protected int lastClickedItemPosition = -1;
    protected Map<Locations, File> externalLocations;
    protected ApplicationAdapter applicationAdapter;
    protected PersistentTaskManager taskManager;
    protected static final int REQUEST_LINK_TO_DROPBOX = 0;
    protected DbxAccountManager dbxAccountManager;

    /**
     * With this constructor contextMenuId stays 0, so the action mode shows no menu items.
     */
    protected AbstractBaseActivity(int contentViewId) {
        this.contentViewId = contentViewId;
    }

    protected AbstractBaseActivity(int contextMenuId, int contentViewId) {
        this.contextMenuId = contextMenuId;
        this.contentViewId = contentViewId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(contentViewId);
        // load messages for the system locale, falling back to the default bundle
        ResourceBundle resources;
        // If lookup for the device locale throws, the base bundle is used; if that lookup also
        // fails, the exception propagates out of onCreate.
        try {
            resources = ResourceBundle.getBundle("messages/messages", this.getResources().getConfiguration().locale);
        } catch (Exception e) {
            resources = ResourceBundle.getBundle("messages/messages");
        }
        StringsHelper.getInstance().setResources(resources);
        // make concurrent operations available
        taskManager = PersistentTaskManager.getInstance();
        Utilities.setContext(this.getBaseContext());
        Intent intent = new Intent(this, BroadcastTaskReceiver.class);
        taskManager.init(this, intent, getCacheDir().getPath() + "/");
        // determine external locations if they exist
        externalLocations = ExternalStorage.getAllStorageLocations();
        dbxAccountManager = DbxAccountManager.getInstance(getApplicationContext(), DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
    }

    /**
     * updateActionMode uses this count to decide whether to start, retitle or finish the action
     * mode.
     */
    protected abstract int getCountSelectedItems();

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The title starts empty; updateActionMode sets the "N selected" title after
        // startSupportActionMode returns.
        mode.setTitle("");
        mode.setSubtitle(null);
        if (contextMenuId != 0) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(contextMenuId, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The bottom button expands when the action mode appears. If the last clicked row is at or
        // below the last visible position (for example clicked 9, last visible 9), the list
        // scrolls to that position so the row stays in view.
        View view = this.findViewById(R.id.bottom_button);
        if (view != null) {
            ListView listView = (ListView) this.findViewById(android.R.id.list);
            int bottom = listView.getLastVisiblePosition();
            view.setLayoutParams(SHOW_BUTTON);
            if (lastClickedItemPosition >= bottom) {
                listView.smoothScrollToPosition(bottom);
            }
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only select_all is handled here; any other id returns false.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.select_all:
                checkAll();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the reference lets the next updateActionMode with a nonzero count start a fresh
        // mode.
        actionMode = null;
        View view = this.findViewById(R.id.bottom_button);
        if (view != null) {
            view.setLayoutParams(HIDE_BUTTON);
        }
        lastClickedItemPosition = -1;
        if (uncheckAllEnabled) {
            uncheckAll();
        }
    }

    protected abstract void uncheckAll();

    /**
     * Selects every row of every type, but counts only non-group rows. For example, a DATA header
     * plus CONTACTS and SMS rows gives a count of 2. The adapter notified is whichever one the
     * visible list view holds. The title is set only when the count is positive.
     */
    protected void checkAll() {
        int selected = 0;
        List<ItemHolder> items = findCheckboxesForItemType(ItemTypes.values());
        for (ItemHolder ih : items) {
            ItemTypes type = ih.getItem().getType();
            ih.setSelected(true);
            // group rows are not counted as selected items
            if (!type.equals(ItemTypes.DATA) && !type.equals(ItemTypes.MEDIA) && !type.equals(ItemTypes.APPLICATIONS)) {
                selected++;
            }
        }
        ListView listView = (ListView) this.findViewById(android.R.id.list);
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
        if (selected > 0) {
            String title = selected + " " + getResources().getString(R.string.label_selected);
            actionMode.setTitle(title);
        }
    }

    /**
     * Expects a LinearLayout row and uses its first CheckBox child. A disabled checkbox ignores
     * the click. Otherwise the checkbox is toggled and passed to onCheckboxClicked, so a row click
     * and a checkbox click follow the same path.
     */
    public void onItemClicked(View v) {
        LinearLayout layout = (LinearLayout) v;
        CheckBox checkbox = null;
        for (int i = 0, max = layout.getChildCount(); i < max; i++) {
            View view = layout.getChildAt(i);
            if (view instanceof CheckBox) {
                checkbox = (CheckBox) view;
                break;
            }
        }
        if (checkbox != null) {
            if (checkbox.isEnabled()) {
                checkbox.toggle();
                onCheckboxClicked(checkbox);
            }
        }
    }

    /**
     * The checkbox tag must hold the Integer adapter position of its row.
     */
    public void onCheckboxClicked(View v) {
        CheckBox checkbox = (CheckBox) v;
        int position = (Integer) checkbox.getTag();
        lastClickedItemPosition = position;
        ItemHolder holder = applicationAdapter.getItem(position);
        if (holder != null) {
            holder.setSelected(checkbox.isChecked());
            List<ItemHolder> items = null;
            ItemTypes updateByType = holder.getItem().getType();
            // Group types select their child types; child types leave items null and take the else
            // branch.
            switch (updateByType) {
                case DATA:
                    items = findCheckboxesForItemType(ItemTypes.CONTACTS, ItemTypes.CALL, ItemTypes.SMS, ItemTypes.SETTINGS);
                    break;
                case MEDIA:
                    items = findCheckboxesForItemType(ItemTypes.PHOTO, ItemTypes.MUSIC, ItemTypes.VIDEOS);
                    break;
                case APPLICATIONS:
                    items = findCheckboxesForItemType(ItemTypes.APPLICATION);
                    break;
            }
            if (items != null) {
                Iterator<ItemHolder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ItemHolder child = iterator.next();
                    child.setSelected(checkbox.isChecked());
                }
            } else { // clear the data, media or applications checkbox if a child is unchecked
                // The group is cleared only on uncheck; checking the last remaining child does not
                // re-select the group.
                ItemHolder parentHolder = findGroupCheckBoxForItemType(Utilities.getGroupByType(updateByType));
                if ((parentHolder != null) && !checkbox.isChecked()) {
                    parentHolder.setSelected(false);
                }
            }
            // The adapter is refreshed first so cascaded changes redraw, and then the action mode
            // is recounted.
            applicationAdapter.notifyDataSetChanged();
            updateActionMode();
        }
    }

    /**
     * A positive count starts the mode if none exists and sets the title to "N" plus the label. A
     * count of 0 finishes the mode, which calls onDestroyActionMode.
     */
    public void updateActionMode() {
        int selected = getCountSelectedItems();
        if (selected > 0) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(this);
            }
            String title = selected + " " + getResources().getString(R.string.label_selected);
            actionMode.setTitle(title);
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Scans the adapter in row order and collects holders whose type matches any argument. It
     * returns an empty list when the adapter is null or nothing matches.
     */
    protected List<ItemHolder> findCheckboxesForItemType(ItemTypes... itemTypes) {
        List<ItemHolder> result = new ArrayList<ItemHolder>();
        if (applicationAdapter != null) {
            for (int i = 0, max = applicationAdapter.getCount(); i < max; i++) {
                ItemHolder holder = applicationAdapter.getItem(i);
                if (holder != null) {
                    ItemTypes type = holder.getItem().getType();
                    if (Arrays.asList(itemTypes).contains(type)) {
                        result.add(holder);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first row of exactly the given type, or null if the type is null, the adapter is
     * null or no row matches.
     */
    private ItemHolder findGroupCheckBoxForItemType(ItemTypes itemType) {
        ItemHolder result = null;
        if ((applicationAdapter != null) && (itemType != null)) {
            for (int i = 0, max = applicationAdapter.getCount(); i < max; i++) {
                ItemHolder holder = applicationAdapter.getItem(i);
                if (holder != null) {
                    ItemTypes type = holder.getItem().getType();
                    if (itemType.equals(type)) {
                        result = holder;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns null when no account is linked or when any error other than Unauthorized occurs;
     * that error is logged. Unauthorized is rethrown unchecked with a message key.
     */
    protected DbxFileSystem getDropboxFileSystem() {
        DbxFileSystem result = null;
        try {
            if (dbxAccountManager.hasLinkedAccount()) {
                result = DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount());
            }
        } catch (DbxException.Unauthorized e) {
            throw new RuntimeException("error.dropboxfilesystem.failed", e);
        } catch (Exception e) {
            Log.e(TAG, "Error during DropBox get filesystem:\n" + Log.getStackTraceString(e));
        }
        return result;
    }
}
