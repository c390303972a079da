/*
 * Fires the shared SettingsChangesTrigger on every broadcast it receives, without checking the
 * action.
 */
package com.melnozo.application.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnozo.model.triggers.SettingsChangesTrigger;

/**
 * Settings Change Broadcast receiver.
 */
public class SettingsReceiver extends BroadcastReceiver {

	// Debug tag
	public static final String TAG = "MLOG: " + SettingsReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The log names a wallpaper event, but any routed broadcast reaches this point.
		Log.d(TAG, "Wallpaper event received");
		// Notify trigger about wallpaper changes
		SettingsChangesTrigger.getInstance().fire();
	}

}
