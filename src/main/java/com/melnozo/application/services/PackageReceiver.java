/*
 * Handles a package broadcast. It resolves the app name from the intent's UID and fires that app's
 * change trigger. When root access is enabled in backup options, it restores saved app data: a zip
 * in the external cache is unzipped into a staging folder and copied into the app's data
 * directory. The package's temporary folder is deleted at the end, whether or not a restore ran.
 */
package com.melnozo.application.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melnozo.application.utils.BackupOptions;
import com.melnozo.model.items.application.ApplicationProtection;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.triggers.ApplicationChangesTrigger;
import com.melnozo.model.utils.Utilities;

import java.io.File;

public class PackageReceiver extends BroadcastReceiver {

	// Debug tag
	public static final String TAG = "MLOG: " + PackageReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// get package manager
		PackageManager manager = context.getPackageManager();
		// get application information
		String appName = manager.getNameForUid(
				intent.getIntExtra(
						Intent.EXTRA_UID, 
						0
				)
		);
		Log.d(TAG, "Application: " + appName + " install event received.");
		ApplicationChangesTrigger.getInstance(appName).fire();
		// For example, a data string of "package:org.sample.notes" keeps the part after the last
		// ':' and gives externalCacheDir/org.sample.notes + TMP_SUFFIX.
		String tmpAppFolder = context.getExternalCacheDir() + "/" + intent.getDataString().substring(intent.getDataString().lastIndexOf(':') + 1) + ApplicationProtection.TMP_SUFFIX;
		// Check data restore option
		if (BackupOptions.getInstance().isRootAccess()) {				
			// If appName is not an installed package, NameNotFoundException is logged and the
			// restore is skipped.
			try {
				// Get application information
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
						appName, 
						0
				);
				Log.d(TAG, "Restore Data for application: " + appName);
				// if there a available 'data' files to restore
				File zipTmp = new File(tmpAppFolder + "/" + appInfo.packageName + ".zip");
				if (zipTmp.exists()) {
					// If data, then try to restore it.
					com.melnozo.model.storage.File dataTmp = new LocalFile(context.getExternalCacheDir() + "/" + appInfo.packageName);
					if (!dataTmp.exists()) dataTmp.createDirectory();
					// Unzip, copy and delete run in order. An exception at any step is logged and
					// skips the remaining steps, so the staging folder can be left behind.
					try {										
						// unzip                        		
						Utilities.unzip(zipTmp, new File(dataTmp.getPath()));
						// copy unzipped data
						Utilities.copyDir(dataTmp.getPath(), appInfo.dataDir);
						// delete unzipped folder
						Utilities.delete(dataTmp);
					} catch (Exception e) {
						Log.e(TAG, "Error backup data of " + appName + " application.\r\n" + Log.getStackTraceString(e));
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Application " + appName + " not found.\r\n" + Log.getStackTraceString(e));
			}
		}
		// This cleanup runs whether or not root access is enabled.
		Utilities.delete(new LocalFile(tmpAppFolder));
	}
}
