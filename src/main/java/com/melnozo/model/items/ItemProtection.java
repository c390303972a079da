/*
 * Contract for saving an item under a storage folder, removing it, listing what is stored as an
 * item tree, and restoring it.
 */
package com.melnozo.model.items;

import com.melnozo.model.storage.File;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;

public interface ItemProtection {

	void protect(Item item, File storageFile, StorageSettings settings) throws CancelProtectException;
	
	void unprotect(Item item, File storageFile);
	
	Item getProtectedItem(ItemTypes rootItem, File storageFile);
	
	void restore(Item rootItem, File protectedStorageFile, StorageSettings settings);
}
