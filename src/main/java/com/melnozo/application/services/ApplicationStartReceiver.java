/*
 * Starts MainApplicationService for each broadcast it receives.
 */
package com.melnozo.application.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ApplicationStartReceiver extends BroadcastReceiver {

	// Debug tag
	public static final String TAG = "MLOG: " + ApplicationStartReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// When phone is start then start main application service
		Log.d(TAG, "Boot event finished received");
		Log.d(TAG, "Starting Service");
		// The intent's action is never checked, so any broadcast routed here starts the service,
		// not only the boot event that is logged.
		Intent serviceIntent = new Intent(context, MainApplicationService.class);		
		context.startService(serviceIntent);
		Log.d(TAG, "Service Started");
	}

}
