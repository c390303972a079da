package com.melnozo.application.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Headless service for sending SMS messages; binding is not supported.
 */
public class HeadlessSmsSendService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Returns null, so binding to this service always fails.
		return null;
	}
}
