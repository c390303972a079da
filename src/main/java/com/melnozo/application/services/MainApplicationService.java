/*
 * Bindable service whose creation prepares shared state and then reschedules stored tasks.
 * onCreate first makes sure the persistent task manager is initialized and the message bundle is
 * loaded, then calls reScheduleTasks, so the manager has its context, intent and cache path before
 * any rescheduling. Same-process clients that bind receive a ServiceBinder, which returns this
 * instance. Start requests only log.
 */
package com.melnozo.application.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.utils.StringsHelper;

import java.util.ResourceBundle;

public class MainApplicationService extends Service {

	// Debug tag
	public static final String TAG = "MLOG: " + MainApplicationService.class.getSimpleName();
	
	// Binder for global service
	private final IBinder binder = new ServiceBinder();
	
	/**
	 * Returning the enclosing service lets a client in the same process call it directly after
	 * binding.
	 */
	public class ServiceBinder extends Binder {
		   public MainApplicationService getService() {
	            return MainApplicationService.this;
	        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(TAG, "onStartCommand");
    	// START_NOT_STICKY means the system does not recreate the service after killing it unless
    	// a new start request arrives.
    	return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The intent names BroadcastTaskReceiver, the same target that receiver uses when it
        // initializes the manager itself.
        Intent intentToStart = new Intent(getBaseContext(), BroadcastTaskReceiver.class);
        checkImportantDependencies(intentToStart);
        PersistentTaskManager.getInstance().reScheduleTasks(null);
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onRebind(Intent intent) {
    	super.onRebind(intent);
    	Log.d(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    /**
     * Each step runs only when its singleton is not yet set up, so repeated onCreate calls do not
     * reinitialize the manager or reload messages.
     */
    private void checkImportantDependencies(Intent intent) {
    	// Init task manager before start operation
		if (!PersistentTaskManager.getInstance().isInitialized()) {
			PersistentTaskManager.getInstance().init(
					getBaseContext(), 
					intent, 
					getCacheDir().getPath() + "/"
			);
		}
    	// Check if messages were loaded
    	if (StringsHelper.getInstance().getResources() == null) {
    		ResourceBundle messages = null;
    		// If loading the device-locale bundle throws, the default bundle is loaded. An
    		// exception thrown there is not caught and leaves onCreate.
    		try {
    			// Try to load localized version
    			messages = ResourceBundle.getBundle("messages/messages", getResources().getConfiguration().locale);
    		} catch (Exception e) { 
    			// Else load default copy
    			messages = ResourceBundle.getBundle("messages/messages");
    		}
    		StringsHelper.getInstance().setResources(messages);
    	}
    }
}
