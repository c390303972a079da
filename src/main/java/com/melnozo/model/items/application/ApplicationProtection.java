/*
 * Backs up and restores a single application. protect writes icon.png, a copy of the APK named
 * after the package and, with root access, a zip of the app's data directory into storage. It
 * reports progress 30, 70 and 100 and checks for cancellation before each report. restore gets the
 * package name from the .apk file name in the item's folder, copies that folder into the external
 * cache and opens the system installer on the copied APK. unprotect removes the item's folder.
 */
package com.melnozo.model.items.application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProtection;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.services.ApplicationService;
import com.melnozo.model.storage.Archive;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ApplicationProtection implements ItemProtection {
	
	/**
	 * Appended to the package name to form the cache folder that restore copies backup files into.
	 */
	public static final String TMP_SUFFIX = "_RestoreTmp";

	public static final String TAG = "MLOG: " + ApplicationProtection.class.getSimpleName();
    
    public static final String APK = ".apk";
	
	@Override
	public void protect(Item item, File storage, StorageSettings settings) throws CancelProtectException {
		// The preconditions are checked in order. Each failure throws a RuntimeException whose
		// message is a dotted string, not readable text.
		if (storage == null) {
			throw new RuntimeException("error.file.not.found");
		}
				
		if (settings.getContext() == null) {
			throw new RuntimeException("error.context.not.found");
		}
		
		if (!(item instanceof Application)) {
			throw new RuntimeException("error.item.wrong.type");
		}
		
		Log.d(TAG, "ApplicationProtection.protect " + storage.getPath());
		Log.d(TAG, "ApplicationProtection.protect " + ((Application)item).getDataDir());
		
		// The backup folder must exist before icon.png, the APK and the zip are created inside it.
		if (!storage.exists()) {
		    storage.createDirectory();
		}
		Application app = (Application)item;		
		
		// backup application icons
		Drawable drw = Utilities.loadIcon(app);	
		// A missing icon aborts the backup before any file is written into storage.
		if (drw == null) {
			throw new RuntimeException("error.app.not.exist");
		}
		
		Bitmap icon = Utilities.drawableToBitmap(drw);
		
		OutputStream os;
		File iconFile = storage.createFile(storage.getPath() + "/icon.png");
		// Only an IOException from writing the icon is caught here, and it is just logged. The
		// backup then goes on without an icon.
		try {
			os = iconFile.getWriteStream();
			try {
				icon.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
			} finally {
				os.close();
			}
			Utilities.checkFileComplete(iconFile, false);
		} catch (IOException e) {
			Log.e(TAG, "Error backup icon of " + app.getName() + "application. " 
		      + Log.getStackTraceString(e)); 
		}

		// The item's cancel flag is checked after every stage. Cancelling throws before the next
		// progress value is reported.
		if (item.isCancel()) {
			throw new CancelProtectException();
		}
		item.notifyProgressObservers(30);
		
		// save APK
		final Application appNow = ApplicationService.getInstance().getApplication(app.getPackageName());
	    // The source path comes from the application fetched fresh from ApplicationService by
	    // package name, not from the item passed in.
	    File apkFile = new LocalFile(appNow.getPublicSourceDir());
		
		try {
		    // The backup is named packageName.apk. restore later recovers the package name from
		    // this file name.
		    File apkBak = storage.createFile(storage.getPath() + "/" + app.getPackageName() + APK);

			try (InputStream is = apkFile.getReadStream(); OutputStream apkOs = apkBak.getWriteStream()) {
				// The APK is copied in chunks of the archive buffer size. try-with-resources
				// closes both streams, even when a read or write fails.
				byte[] buffer = new byte[Archive.DEFAULT_BUFFER_SIZE];
				int len;
				while ((len = is.read(buffer)) != -1) {
					apkOs.write(buffer, 0, len);
				}
			}
            
    		Utilities.checkFileComplete(apkBak, true);
			
		} catch (IOException e) {
			
			// Unlike an icon failure, a failed APK copy aborts the whole backup by rethrowing the
			// cause wrapped in a RuntimeException.
			e.printStackTrace();
			throw new RuntimeException("error.file.serialize.failed", e);
		}	
		
		if (item.isCancel()) {
			throw new CancelProtectException();
		}
		item.notifyProgressObservers(70);
		
		// get application userdata using root method
		if (settings.isRootAccess()) {
		    File tmpDataFolder 
	            = new LocalFile(settings.getContext().getExternalCacheDir() + "/" + app.getPackageName());
	
    		if (!tmpDataFolder.exists()) {
                tmpDataFolder.createDirectory();
            }
    		
    		try {
    			Utilities.copyDir(app.getDataDir(), tmpDataFolder.getPath());
    			if (Utilities.containsFiles(tmpDataFolder)) {
    				final File zip = storage.createFile(storage.getPath() + "/" + app.getPackageName() + ".zip");
    				Utilities.zipDirectory(tmpDataFolder, zip);
    			    Utilities.checkFileComplete(zip, true);
    			}
    			// This line runs only when copying and zipping succeed. On any exception the
    			// temporary folder is left behind and the error is only logged.
    			Utilities.delete(tmpDataFolder);
    		} catch (Exception e) {
    			Log.e(TAG, "Error backup data of " + app.getName() + "application. " 
    		      + Log.getStackTraceString(e)); 
    		}	
		}

        if (item.isCancel()) {
            throw new CancelProtectException();
        }
        item.notifyProgressObservers(100);
	}

	@Override
	public void unprotect(Item item, File storage) {

		// Deletes the files listed directly in the item's folder, then the folder itself. If the
		// path is not a directory, nothing happens.
		File appPath = storage.createFile(storage.getPath() + "/" + item.getName());		
		if (appPath.isDirectory()) {
			List<File> files = appPath.listFiles();
			for (File file : files) {
				file.delete();
			}
			appPath.delete();
		}		 
	}


	@Override
	public Item getProtectedItem(ItemTypes root, File storage) {
		// Returns null for any input.
		return null;
	}

	@Override
	public void restore(Item item, File storage, StorageSettings settings) {
		// The cast is unchecked, so an item that is not an Application throws ClassCastException.
		Application app = (Application)item;		
		File folder = storage.createFile(storage.getPath() + "/" + item.getName());
		
		List<File> files = folder.listFiles();	
		   
		// The first .apk file found sets the package name. For example, ".../com.example.app.apk"
		// is cut after the last '/' and loses its four-character suffix, giving "com.example.app".
		for (File file : files) {
			if (file.getPath().endsWith(APK)) {
				app.setPackageName(file.getPath().substring(file.getPath().lastIndexOf('/') + 1, 
						file.getPath().length() - APK.length()));
				Log.d(TAG, "Application package: " + app.getPackageName());
				break;
			}
		}
		
		// For example, this gives externalCacheDir/com.example.app_RestoreTmp.
		File tmpAppFolder 
		    = new LocalFile(settings.getContext().getExternalCacheDir() 
		            + "/" + app.getPackageName() + TMP_SUFFIX);
		if (!tmpAppFolder.exists()) {
		    tmpAppFolder.createDirectory();
		}
	
		// Each failed copy is only logged, so the remaining files are still copied.
		files = folder.listFiles();		
		for (File file : files) {
			try {
			    
				Utilities.copyFileToDir(file, tmpAppFolder);
			} catch (IOException e) { 			    			    
				Log.e(TAG, "Error copy file " + file.getPath() 
						+ ": " + Log.getStackTraceString(e));
			}
		}
		
		Uri apkUri = null;    
		files = tmpAppFolder.listFiles();
		// The installer is pointed at the first .apk listed in the cache copy, not at the file in
		// backup storage.
		for (File file : files) {
			if (file.getPath().endsWith(APK)) {
	            apkUri = Uri.fromFile(new java.io.File(file.getPath()));				
	            break;
			}			
		}
		
		// If no APK is found, nothing is launched, but progress still reaches 100.
		// FLAG_ACTIVITY_NEW_TASK is what Android requires to start an activity from a non-Activity
		// context.
		if (apkUri != null) {		
		    Log.d(TAG, "Restore APK for application: " + app.getName());	
		    final Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
	        settings.getContext().startActivity(intent); 
		}
		
		item.notifyProgressObservers(100);
	}
}
