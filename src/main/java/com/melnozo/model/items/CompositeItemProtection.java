/*
 * Protects, removes, lists and restores a tree of items by handing each child to the protection
 * the factory picks for it and storing it in a subfolder named after the child's type. A leaf DATA
 * or MEDIA item is first swapped for the full tree from its provider, with observers and
 * cancellation carried over. With live backup on, leaves whose change trigger reports nothing new
 * are skipped, and triggers are reset after each child is handled. getProtectedItem rebuilds the
 * tree from folder names, so it must agree with getChildProtectPath.
 */
package com.melnozo.model.items;

import android.util.Log;

import com.melnozo.model.items.data.DataProvider;
import com.melnozo.model.items.media.MediaProvider;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.triggers.ChangesTrigger;
import com.melnozo.model.triggers.TriggerFactory;
import com.melnozo.model.utils.Utilities;

import java.util.List;
import java.util.Set;

public class CompositeItemProtection implements ItemProtection {

	public static final String TAG = "mlog: " + CompositeItemProtection.class.getSimpleName();

	/**
	 * Used only by getProtectedItem to build the items it returns.
	 */
	protected ItemFactory itemFactory;
	/**
	 * Picks the protection for each child. A null result skips that child.
	 */
	protected ItemProtectionFactory itemProtectionFactory;

	public CompositeItemProtection(ItemFactory itemFactory,
                                   ItemProtectionFactory itemProtectionFactory) {
		this.itemFactory = itemFactory;
		this.itemProtectionFactory = itemProtectionFactory;
	}

    @Override
    public void protect(Item item, File storageFile, StorageSettings settings)
            throws CancelProtectException {
        if (item == null) {
            return;
        }

        List<Item> children = item.getChildren();
        Item itemSrc = null;
        // Leaf DATA and MEDIA items are expanded, and any other leaf returns without writing
        // anything.
        if (children == null || children.isEmpty()) {
            Set<ProgressObserver> set = item.getProgressObservers();
            ItemProvider provider;
            if (item.getType().equals(ItemTypes.DATA)) {
                provider = new DataProvider();
            } else if (item.getType().equals(ItemTypes.MEDIA)) {
                provider = new MediaProvider();
            } else
                return;
            itemSrc = item;
            item = provider.getItem();
            children = item.getChildren();
            for (ProgressObserver o : set) {
                item.addProgressObserver(o);
            }
            // Cancelling the caller's item now also cancels the provided tree, which is the tree
            // the loop checks.
            itemSrc.setCancelCell(item);
        }

        // With a null folder, expansion still happens but nothing is written.
        if (storageFile != null) {
            if (!storageFile.exists()) {
                storageFile.createDirectory();
            }

            try {
                for (Item i : children) {
                    ChangesTrigger changesTrigger = null;
                    if (settings.isLiveBackup()) {
                        // Triggers apply only to children whose getChildren returns null, not to
                        // those with an empty list.
                        if (i.getChildren() == null) {
                            Log.d(TAG, "LiveBackup: " + i.getType() + " name: " +
                                    getChildName(i));
                            changesTrigger = TriggerFactory
                                    .getTrigger(i.getType(),
                                            getChildName(i));
                            Log.d(TAG, "LiveBackup: isChanged "
                                    + (changesTrigger != null ? changesTrigger.isChanged()
                                    : "null") + "  " + i.getType());
                            // A child with no trigger is always protected.
                            if (changesTrigger != null && !changesTrigger.isChanged()) {
                                Log.d(TAG, "LiveBackup: No changes in " + i.getType());
                                continue;
                            }
                        }
                    }
                    // Checked before each child, so a cancel stops at the next child boundary.
                    if (item.isCancel()) {
                        throw new CancelProtectException();
                    }
                    ItemProtection itemProtection = itemProtectionFactory
                            .createItemProtection(i);
                    if (itemProtection != null) {
                        try {
                            itemProtection.protect(
                                    i,
                                    storageFile.createFile(storageFile.getPath() + "/" + getChildProtectPath(i) + "/"),
                                    settings);
                        } catch (RuntimeException e) {
                            // A nested composite's wrap keeps the key at the end of the message.
                            if (e.getMessage() != null && e.getMessage().endsWith("error.file.notenoughspace.failed"))
                                throw e;
                            // Other failures are logged and retried once with the folder path
                            // lacking its trailing slash. A second failure propagates.
                            Log.e(TAG, "Error during protect call: \n"
                                    + Log.getStackTraceString(e));
                            itemProtection.protect(
                                    i,
                                    storageFile.createFile(storageFile.getPath() + "/" + getChildProtectPath(i)),
                                    settings);
                        }
                    }
                    // Reached only after the child was handled, so a failure leaves its changes
                    // pending for the next run.
                    if (changesTrigger != null) {
                        Log.d(TAG, "LiveBackup: " + "Reset " + i.getType());
                        changesTrigger.reset();
                    }
                }
            } catch (RuntimeException e) {
                // Wrapping sets the message to the cause's toString, such as
                // "java.lang.RuntimeException: error.file.notenoughspace.failed", which still ends
                // with the key checked above.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Subclasses can override this subfolder name, and also getChildName, which is used for
     * trigger lookup.
     */
    protected String getChildProtectPath(Item item) {
        return item.getType().toString();
    }

    protected String getChildName(Item item) {
        return item.getName();
    }

	@Override
	public void unprotect(Item item, File storageFile) {
		if (item == null) {
            return;
        }
		File protectFile = Utilities.search(item.getType(), storageFile);
		if (protectFile == null) {
            return;
        }
		Log.d(TAG, "Unprotect: " + protectFile.getPath());
		for (Item i : item.getChildren()) {
			ItemProtection itemProtection = itemProtectionFactory
					.createItemProtection(i);
			if (itemProtection != null)
				itemProtection.unprotect(i, protectFile);
		}
		// The type folder is removed only once the children have left it empty.
		if (protectFile.listFiles().size() == 0) {
			protectFile.delete();
		}
	}

	@Override
	public Item getProtectedItem(ItemTypes rootItem, File storageFile) {
		File protectFile = Utilities.search(rootItem, storageFile);
        Item resultItem;
		if (protectFile == null) {
            resultItem = null;
        }
		else {
			Item protectedItem = itemFactory.createItem(rootItem);
			for (File f : protectFile.listFiles()) {
				try {
					// The child type is the part of the path after the folder and its separator.
					// For folder /b/DEVICE and child /b/DEVICE/SMS this gives SMS.
					ItemTypes t = ItemTypes.fromString(f.getPath().substring(
							protectFile.getPath().length() + 1));
					Item i = itemFactory.createItem(t);
					ItemProtection itemProtection = itemProtectionFactory
							.createItemProtection(i);
					Item protectedItemChild = itemProtection.getProtectedItem(
							i.getType(), protectFile);
					if (protectedItemChild != null)
						protectedItem.add(protectedItemChild);
				} catch (Exception e) {
					// A child that fails, including one with no protection, is printed and
					// skipped.
					e.printStackTrace();
				}
			}

			// An empty result is reported as null, the same as a missing folder.
			if (protectedItem.getChildren().size() > 0) {
                resultItem = protectedItem;
            } else {
                resultItem = null;
            }
		}
        return resultItem;
	}

	@Override
	public void restore(Item item, File storageFile, StorageSettings settings) {
		// Throws when no stored folder exists. A child with no protection is skipped.
		File protectFile = Utilities.search(item.getType(), storageFile);
		if (protectFile == null)
			throw new RuntimeException("error.file.not.found");
		Log.d(TAG, "Folder: " + protectFile.getPath());
		for (Item i : item.getChildren()) {
			ItemProtection itemProtection = itemProtectionFactory
					.createItemProtection(i);
			if (itemProtection != null)
				itemProtection.restore(i, protectFile, settings);
		}
	}
}
