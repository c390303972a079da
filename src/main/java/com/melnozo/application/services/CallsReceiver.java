package com.melnozo.application.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnozo.model.triggers.CallsChangesTrigger;

/**
 * Phone state Broadcast receiver.
 */
public class CallsReceiver extends BroadcastReceiver {

	// Debug tag
	public static final String TAG = "MLOG: " + CallsReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Phone state event received");
		// Notify trigger about call log changes
		CallsChangesTrigger.getInstance().fire();
	}

}
