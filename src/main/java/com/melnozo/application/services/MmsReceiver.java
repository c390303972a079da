/*
 * Receiver for MMS broadcasts, whose onReceive does nothing, so each delivered broadcast is
 * ignored.
 */
package com.melnozo.application.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MMS messages receiver Broadcast class.
 */
public class MmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
