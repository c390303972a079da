/*
 * Keeps one process-wide store of per-item backup metadata, keyed by item type, with application
 * items also keyed by name. addItem records leaf items, and getActualBackupItem copies the stored
 * times and errors back onto a newly built item tree. save and load move the whole store to and
 * from a file through Simple XML. fresh marks whether items were added since the last
 * actualization.
 */
package com.melnozo.model.utils;

import android.util.Log;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.storage.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.core.Persister;

/**
 * Holds a limited amount of item meta information: last backup time, next backup time and error state.
 * Persisted as an XML file.
 */
@Root
@Default
public class BackupItems {
    @Transient
    public static final String BACKUP_ITEMS_FILE = "backup_items.xml";

    @Transient
    public static final String TAG = "MLOG: " + BackupItems.class.getSimpleName();
    @Transient
    private static BackupItems instance = new BackupItems();
    public  static BackupItems getInstance() {
        return instance;
    }

    /**
     * The non-transient fields, these two longs and the items map, are what the persister writes
     * and reads.
     */
    private long lastDoubleProtectMessage;
    private long lastDoubleProtectCall;

    /**
     * Holds only leaf items; a parent is never stored itself, only its children are.
     */
    private Map<String, Item> items = new HashMap<>();

    /**
     * Set by addItem and cleared by getActualBackupItem. It is transient, so load leaves it
     * unchanged.
     */
    @Transient
    private boolean fresh = false;

    /**
     * Looks up by the same key addItem used, so any leaf of a non-application type finds the
     * single entry stored for that type.
     */
    public Item getItem(Item item) {
        String key = getKey(item);
        if (items.containsKey(key)) {
            return items.get(key);
        }
        return null;
    }

    public boolean isFresh(){
        return fresh;
    }

    /**
     * Recurses into children, so only leaves are stored. A leaf whose key matches an earlier one
     * replaces it.
     */
    public void addItem(Item item) {
        fresh = true;
        if (item.getChildren() == null) {
            items.put(getKey(item), item);
        } else {
            for (Item subItem: item.getChildren()) {
                addItem(subItem);
            }
        }
    }

    /**
     * Mutates and returns the same item passed in. Each leaf with a stored entry receives that
     * entry's last and next backup times and error; leaves without one keep their own values.
     */
    public Item getActualBackupItem(Item item) {
        fresh = false;

        return actualizeItem(item);
    }

    private Item actualizeItem(Item item) {
        if (item == null) return null;
        List<Item> children = item.getChildren();
        if (children != null) {
            for (Item subItem : children) {
                actualizeItem(subItem);
            }
        } else {
            Item info = getItem(item);
            if (info != null) {
                item.setLastBackupTime(info.getLastBackupTime());
                item.setNextBackupTime(info.getNextBackupTime());
                item.setError(info.getError());
            }
        }
        return item;
    }

    /**
     * Creates the file first if it is missing. Any failure, including during creation, surfaces as
     * a RuntimeException whose message is the serialize error key.
     */
    public void save(File file) {
        Serializer serializer = new Persister();
        try {
            if(!file.exists()) {
                file.createFile();
            }
            try (OutputStream os = file.getWriteStream()) {
                serializer.write(this, os);
            }

            Log.d(TAG, "Write Backup Items ");
        } catch (Exception e) {
            throw new RuntimeException(Errors.ERROR_FILE_SERIALIZE_FAILED, e);
        }
    }

    public void load(File file) {
        // A missing file leaves the current contents untouched.
        if (!file.exists()) return;
        Serializer serializer = new Persister();
        // Deserializes into the shared instance, so it is updated even when load is called on
        // another object. The stream is closed before a failed file is deleted.
        try (InputStream is = file.getReadStream()) {
            serializer.read(instance, is);
        } catch (Exception e) {
            Log.e(TAG, "Error read backup items file:\n" + Log.getStackTraceString(e));
            Log.d(TAG, "Remove backup items file.");
            file.delete();
        }
    }

    /**
     * For an application named notes the key is the type's string form followed by ".notes"; every
     * other type keys by its string form alone, so two leaves of the same non-application type
     * share one entry.
     */
    private String getKey(Item item) {
        String key = item.getType().toString();
        if (item.getType().equals(ItemTypes.APPLICATION)) {
            key = key + "." + item.getName();
        }
        return key;
    }

    public long getLastDoubleProtectCall() {
        return lastDoubleProtectCall;
    }

    public void setLastDoubleProtectCall(long lastDoubleProtectCall) {
        this.lastDoubleProtectCall = lastDoubleProtectCall;
    }

    public long getLastDoubleProtectMessage() {
        return lastDoubleProtectMessage;
    }

    public void setLastDoubleProtectMessage(long lastDoubleProtectMessage) {
        this.lastDoubleProtectMessage = lastDoubleProtectMessage;
    }
}
