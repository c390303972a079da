/*
 * Shared behaviour for item protections that keep one folder per item type. Protect and restore
 * are left to subclasses.
 */
package com.melnozo.model.items;

import com.melnozo.model.storage.File;
import com.melnozo.model.utils.Utilities;

import java.util.List;

public abstract class AbstractItemProtection implements ItemProtection {

	/**
	 * Only checks that a stored folder exists, throwing if it does not, and returns a new empty
	 * item of that type.
	 */
	@Override
	public Item getProtectedItem(ItemTypes rootItem, File storageFile) {
		File protectFile = Utilities.search(rootItem, storageFile);
		if (protectFile == null)
			throw new RuntimeException("error.file.not.found");
		ItemFactory itemFactory = new ItemFactoryImpl();
		return itemFactory.createItem(rootItem);
	}

	@Override
	public void unprotect(Item item, File storageFile) {
		// Deletes the files one level inside the type folder, then the folder itself. A
		// non-directory is left alone.
		File file = storageFile.createFile(storageFile.getPath() + "/" + item.getType());
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				f.delete();
			}
			file.delete();
		}
	}

	/**
	 * Returns the first child whose path ends with the type name, or throws if none does.
	 */
	protected File getStorageFile(File folder, ItemTypes type) {
		List<File> files = folder.listFiles();
		for (File f : files) {
			if (f.getPath().endsWith(type.toString()))
				return f;
		}
		throw new RuntimeException("error.file.not.found");
	}
}
