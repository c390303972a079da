/*
 * Backs up and lists a whole set of applications through the composite protection base class.
 * protect handles an item with no children by replacing it with a fresh tree of installed
 * applications. It moves the original's progress observers onto that tree and links the original
 * to it through setCancelCell, then hands off to the base protect. getProtectedItem rebuilds an
 * Applications tree from a backup folder, with one Application per subfolder in path order, and
 * loads each icon.png that exists. Child backups are stored under their package names.
 */
package com.melnozo.model.items.applications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.melnozo.model.items.CompositeItemProtection;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemFactory;
import com.melnozo.model.items.ItemProtectionFactory;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObserver;
import com.melnozo.model.items.application.Application;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.Utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ApplicationsProtection extends CompositeItemProtection {

    /**
     * Compares full path strings, so subfolders are listed in lexicographic path order.
     */
    private class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return o1.getPath().compareTo(o2.getPath());
        }
    }
    
    public ApplicationsProtection(ItemFactory itemFactory, ItemProtectionFactory itemProtectionFactory) {
        super(itemFactory, itemProtectionFactory);
    }
	
    @Override
    public void protect(Item item, File storage, StorageSettings settings) throws CancelProtectException {        
        if (item != null) {
            List<Item> children = item.getChildren();
            // Explicit children are protected as given. A null or empty child list means every
            // installed application.
            if ((children == null) || (children.isEmpty())) {
                ApplicationsProvider provider = new ApplicationsProvider();
                
                Set<ProgressObserver> observers = item.getProgressObservers();
                Item itemSrc = item;
                item = provider.getItem();
                
                for (ProgressObserver observer : observers) {
                    item.addProgressObserver(observer);
                }
                itemSrc.setCancelCell(item);
            }
            
            super.protect(item, storage, settings);
        }
    }

    @Override
    public Item getProtectedItem(ItemTypes root, File storage) {
        Item result = null;
        
        // If no folder is found for the root type in storage, this throws a RuntimeException.
        File folder = Utilities.search(root, storage);
    	if (folder == null) {
    		throw new RuntimeException("error.file.not.found");
    	}	
    	
    	Item item = itemFactory.createItem(root);    	
    	List<File> apps = folder.listFiles();
    	Collections.sort(apps, new FileNameComparator());	
    	
    	for (File appFolder : apps) {
    	    File iconFile = null;
    		Application application = new Application();
    		// The name is the subfolder path relative to the backup folder. For example,
    		// ".../Applications/com.example.app" under ".../Applications" gives "com.example.app",
    		// with the +1 skipping the '/'.
    		application.setAppName(appFolder.getPath().substring(
    		        folder.getPath().length() + 1));
        	try {
        	    iconFile = storage.createFile(appFolder.getPath() + "/icon.png");
        		if (iconFile.exists()) {
        			Bitmap b = BitmapFactory.decodeStream(iconFile.getReadStream());
                    // DENSITY_NONE keeps the decoded icon from being rescaled for the screen
                    // density.
                    b.setDensity(Bitmap.DENSITY_NONE);
                    iconFile.close();
        			Drawable icon 
        			    = new BitmapDrawable(Utilities.getContext().getResources(), b);
        			application.setIcon(icon);
        		}
        		item.add(application);
        	} catch (Exception e) {
        	    if (iconFile != null)
        	        iconFile.close();
                Log.e(TAG, "Error during loading application '" 
                        + application.getName() 
                        + "' icon from backup: "
                        + Log.getStackTraceString(e));
            }
    	}  	
    	
    	// Returns null, not an empty tree, when no application could be loaded.
    	if (item.getChildren().size() > 0) {
    	    result = item; 
    	}
    	
        return result;
    }

    @Override
    protected String getChildProtectPath(Item item) {
        return getChildName(item);
    }
    
    @Override
    protected String getChildName(Item item) {
        return (item instanceof Application) 
        	? ((Application)item).getPackageName() 
        	: super.getChildName(item);
    }
}
