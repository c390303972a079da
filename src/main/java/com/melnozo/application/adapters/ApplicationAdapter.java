/*
 * Flattens a tree of backup items into list rows, and turns the user's check marks back into a
 * tree for backup. The constructor and updateItemsFromRootItem walk the tree depth-first into
 * ItemHolder rows, dropping the DEVICE root, so each group row is followed by its children.
 * getView renders the rows, saveState and restoreState keep check marks by position, and
 * getSelectedItems rebuilds a DEVICE tree from the selection. As a TaskObserver, update records
 * backup results and rebuilds the rows through the handler.
 */
package com.melnozo.application.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnozo.application.R;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.application.utils.DateHelper;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemFactory;
import com.melnozo.model.items.ItemFactoryImpl;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObserver;
import com.melnozo.model.items.application.Application;
import com.melnozo.model.items.device.DeviceProvider;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.Schedule;
import com.melnozo.model.tasks.Task;
import com.melnozo.model.tasks.TaskObserver;
import com.melnozo.model.tasks.TaskStatuses;
import com.melnozo.model.utils.BackupItems;
import com.melnozo.model.utils.StringsHelper;
import com.melnozo.model.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApplicationAdapter extends BaseAdapter implements TaskObserver {

    public static final String TAG = "mlog: " + ApplicationAdapter.class.getSimpleName();

    private Context context;
    private int layoutResourceId, groupLayoutResourceId;
    private List<ItemHolder> items = new ArrayList<ItemHolder>();
    private LayoutInflater inflater;
    /**
     * Created on the constructing thread's looper, so posted rebuilds and threadSafeUpdate
     * refreshes run there.
     */
    private final Handler handler = new ListUpdateHandler(this);

    public ApplicationAdapter(Context context, int groupLayoutResourceId, int layoutResourceId, Item rootItem) {
        super();
        this.layoutResourceId = layoutResourceId;
        this.groupLayoutResourceId = groupLayoutResourceId;
        this.context = context;
        // Requires an Activity context; any other Context fails this cast.
        this.inflater = ((Activity) context).getLayoutInflater();
        if (rootItem != null) {
            addItemsFromItem(rootItem);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemHolder getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change whenever the rows are rebuilt.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is returned unchanged only for a position past the end; otherwise a new row
        // is inflated each call.
        View v = convertView;
        if (position < items.size()) {
            ItemHolder itemHolder = items.get(position);
            Item item = itemHolder.getItem();
            int actualLayoutId = layoutResourceId;
            // Without root access the APPLICATIONS group gets its own layout; with root access it
            // is styled like the other groups.
            if (item.getType().equals(ItemTypes.APPLICATIONS) && !BackupOptions.getInstance().isRootAccess()) {
                actualLayoutId = R.layout.app_group_list_view;
            } else {
                actualLayoutId = isGroup(item) ? groupLayoutResourceId : actualLayoutId;
            }
            v = inflater.inflate(actualLayoutId, parent, false);
            if (BackupOptions.getInstance().isDoubleProtect()
                    && (item.getType().equals(ItemTypes.CALL) || item.getType().equals(ItemTypes.SMS))) {
                v.setBackground(context.getResources().getDrawable(R.drawable.double_protect_background));
            }
            TextView titleTv = (TextView) v.findViewById(R.id.item_name);
            String name;
            if (item.getType().equals(ItemTypes.APPLICATION)) {
                name = item.getName();
            } else {
                // Only APPLICATION items hold a display name; the names of other types are passed
                // to getString on StringsHelper's resources.
                name = StringsHelper.getInstance().getResources().getString(item.getName());
            }
            titleTv.setText(isGroup(item) ? name.toUpperCase() : name);

            if (item.getLastBackupTime() != null) {
                TextView descriptionTv = (TextView) v.findViewById(R.id.label_item_backup_info);
                descriptionTv.setText(v.getResources().getString(R.string.label_last_backup_success) + " " + DateHelper.pastEventFormatDate(item.getLastBackupTime(), v));
                // The label is sized to its text only when there is a backup time to show;
                // otherwise its height stays as inflated.
                descriptionTv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (!isGroup(item)) {
                ImageView imageView = (ImageView) v.findViewById(R.id.item_icon);
                imageView.setImageDrawable(getIcon(item));
            }

            View viewSelectedItem = v.findViewById(R.id.checkbox_item_select);
            ((CheckBox) viewSelectedItem).setChecked(itemHolder.isSelected());
            ((CheckBox) viewSelectedItem).setEnabled(itemHolder.isEnabled());
            // The tag lets code that holds only the checkbox find its row through getItem(tag).
            viewSelectedItem.setTag(position);
        }
        return v;

    }

    /**
     * Check marks in row order; restoreState applies them by position, so they match only if the
     * rows have not been rebuilt from a different tree in between.
     */
    public boolean[] saveState() {
        boolean[] checks = new boolean[items.size()];
        int i = 0;
        for (ItemHolder item : items) {
            checks[i++] = item.isSelected();
        }
        return checks;
    }

    /**
     * Stops at the shorter of the rows and the array, so any extra rows keep their current
     * selection.
     */
    public void restoreState(boolean[] checks) {
        int i = 0;
        for (ItemHolder item : items) {
            if (i >= checks.length) {
                break;
            }
            item.setSelected(checks[i++]);
        }
    }

    public void updateItemsFromRootItem(Item rootItem) {
        items.clear();
        addItemsFromItem(rootItem);
    }

    public void deselectAll() {
        for (ItemHolder item : items) {
            item.setSelected(false);
            item.setEnabled(true);
        }
    }

    public Item getSelectedItems() {
        return getSelectedItems(false);
    }


    /**
     * Builds a fresh DEVICE root with one new group per group row and attaches each checked child
     * to the current group, chaining progress observers from item to group to root. The casts
     * require the factory's items to implement ProgressObserver. Children of a checked group row
     * are left out unless isIgnoreReadOnly is true, and rows before the first group row are
     * skipped. Example: rows DATA(off), CONTACTS(on), MEDIA(off), PHOTO(off) give a root whose
     * DATA group holds CONTACTS; MEDIA is removed by the check after the loop.
     */
    public Item getSelectedItems(boolean isIgnoreReadOnly) {
        ItemFactory itemFactory = new ItemFactoryImpl();
        Item root = itemFactory.createItem(ItemTypes.DEVICE);
        Item group = null;
        boolean isGroupSelected = false;
        for (ItemHolder itemHolder : items) {
            Item item = itemHolder.getItem();
            if (isGroup(item)) {
                // An unchecked, empty previous group is dropped when the next group row starts;
                // the same test after the loop handles the last group.
                if (group != null && !isGroupSelected && group.getChildren().size() == 0) {
                    root.remove(group);
                    group.removeProgressObserver((ProgressObserver) root);
                }
                isGroupSelected = itemHolder.isSelected();
                group = itemFactory.createItem(item.getType());
                root.add(group);
                group.addProgressObserver((ProgressObserver) root);
            } else {
                if (itemHolder.isSelected() && group != null && (isIgnoreReadOnly || !isGroupSelected)) {
                    group.add(item);
                    item.addProgressObserver((ProgressObserver) group);
                }
            }
        }
        if (group != null && !isGroupSelected && group.getChildren().size() == 0) {
            root.remove(group);
            group.removeProgressObserver((ProgressObserver) root);
        }
        return root;
    }

    /**
     * Counts checked leaf rows; checked group rows are not counted.
     */
    public int getCountSelectedNonGroupItems() {
        int i = 0;
        for (ItemHolder itemHolder : items) {
            if (itemHolder.isSelected() && !isGroup(itemHolder.getItem())) {
                i++;
            }
        }
        return i;
    }

    /**
     * Pre-order: a node is added before its children, which is the order getSelectedItems relies
     * on to pair children with the preceding group row.
     */
    private void addItemsFromItem(Item item) {
        if (item != null) {
            if (!item.getType().equals(ItemTypes.DEVICE)) {
                items.add(new ItemHolder(item));
            }
            List<Item> childItemList = item.getChildren();
            if (childItemList != null && !childItemList.isEmpty()) {
                for (Item childItem : childItemList) {
                    addItemsFromItem(childItem);
                }
            }
        }
    }

    /**
     * Only these three types count as groups; every other type is a leaf row.
     */
    private static boolean isGroup(Item item) {
        ItemTypes parentType = item.getType();
        return parentType.equals(ItemTypes.DATA)
                || parentType.equals(ItemTypes.MEDIA)
                || parentType.equals(ItemTypes.APPLICATIONS);
    }

    /**
     * Fixed drawables cover the built-in data and media types. For any other item, an Application
     * without a stored icon gets one from Utilities.loadIcon; if that returns null, the item's own
     * icon is used, which may also be null.
     */
    private Drawable getIcon(Item item) {
        int iconId = 0;
        Drawable resultDrawable;

        switch (item.getType()) {
            case CONTACTS:
                iconId = R.drawable.icon_2;
                break;
            case CALL:
                iconId = R.drawable.icon_3;
                break;
            case SMS:
                iconId = R.drawable.icon_1;
                break;
            case SETTINGS:
                iconId = R.drawable.icon_4;
                break;
            case PHOTO:
                iconId = R.drawable.icon_5;
                break;
            case MUSIC:
                iconId = R.drawable.icon_6;
                break;
            case VIDEOS:
                iconId = R.drawable.icon_7;
                break;
        }
        if (iconId != 0) {
            resultDrawable = context.getResources().getDrawable(iconId);
        } else {
            if (item.getIcon() == null && item instanceof Application) {
                resultDrawable = Utilities.loadIcon((Application) item);
                if (resultDrawable != null) {
                    return resultDrawable;
                }
            }
            resultDrawable = item.getIcon();
        }
        return resultDrawable;
    }

    @Override
    public void update(Task task) {
        if (task instanceof BackupTask) {
            BackupTask backupTask = (BackupTask) task;
            Item item = backupTask.getItem();
            Schedule scheduler = backupTask.getParams().getScheduler();
            String errorText = null;
            if (backupTask.getLastStatus().equals(TaskStatuses.ERROR)) {
                errorText = backupTask.getLastError().toString();
            }
            updateItemParameters(item, scheduler.getLastExecutionTime(), errorText);
            BackupItems.getInstance().addItem(item);
            final DeviceProvider deviceProvider = new DeviceProvider();
            final Item rootItem = BackupItems.getInstance().getActualBackupItem(deviceProvider.getItem());
            // The rows are rebuilt and redrawn on the handler's thread, where the list reads them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateItemsFromRootItem(rootItem);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Callable from any thread: the empty message only triggers notifyDataSetChanged on the
     * handler's thread and does not rebuild the rows.
     */
    public void threadSafeUpdate() {
        handler.sendMessage(handler.obtainMessage());
    }


    /**
     * Recurses down to items whose getChildren returns null and stamps only those; an item with a
     * non-null children list gets no date or error itself.
     */
    private void updateItemParameters(Item item, Date date, String errorText) {
        List<Item> childList = item.getChildren();
        if (childList != null) {
            for (Item childItem : childList) {
                updateItemParameters(childItem, date, errorText);
            }
        } else {
            item.setLastBackupTime(date);
            item.setError(errorText);
        }

    }
}
