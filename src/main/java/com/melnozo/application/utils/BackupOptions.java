/*
 * Holds the user's backup settings in one shared instance and stores them as XML through the
 * Simple framework. Because of @Default every field is written unless it is marked @Transient, so
 * rootAccess is never saved and has to be set again on each run. The usual order is load at
 * startup, then the setters, then save.
 */
package com.melnozo.application.utils;

import android.util.Log;

import com.melnozo.model.storage.File;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.tasks.Scheduler;

import java.io.InputStream;
import java.io.OutputStream;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.core.Persister;

@Root
@Default
public class BackupOptions {

	@Transient
	public final static String TAG = "MLOG: " + BackupOptions.class.getSimpleName();
	
	@Transient
	private static BackupOptions instance = new BackupOptions();
	
	private Locations locationSelected = Locations.SD_CARD;
	
	private Scheduler scheduler = new Scheduler(ScheduleOptions.NOT_SCHEDULED, 0, 0, 0);
	
	private boolean dataOnly = false;
	
	/**
	 * Optional on read, so a file written without this element still loads and keeps the false
	 * default.
	 */
	@Element(required=false)
	private boolean doubleProtect = false;
	
	/**
	 * Not persisted, and isDataOnly depends on it.
	 */
	@Transient
	private boolean rootAccess = false;
	
	public static BackupOptions getInstance() {
		return instance;
	}
	
	/**
	 * Creates the file if it is missing, then overwrites it with this object. Any failure,
	 * including one from creating the file, becomes a RuntimeException carrying the message key.
	 */
	public void save(File file) {
		Serializer serializer = new Persister();
		try {
            if (!file.exists()) {
                file.createFile();
            }
			try (OutputStream os = file.getWriteStream()) {
				serializer.write(this, os);
			}
            Log.d(TAG, "Write Backup Options ");
		} catch (Exception e) {
			throw new RuntimeException("error.file.serialize.failed", e);
		}
	}
	
	/**
	 * Fills the fields of the shared instance, which need not be this object, from the file. A
	 * missing file leaves everything as it is. An unreadable file is logged and deleted, so later
	 * loads skip it.
	 */
	public void load(File file) {
		if (file.exists()) {
            Serializer serializer = new Persister();
            // The stream is closed before a failed file is deleted.
            try (InputStream is = file.getReadStream()) {
            	serializer.read(instance, is);
            } catch(Exception e) {
				Log.e(TAG, "Error read backup options file:\n" + Log.getStackTraceString(e));
				Log.d(TAG, "Remove backup options file.");
				file.delete();
			}
        }
	}

	public Locations getLocationSelected() {
		return locationSelected;
	}

	public void setLocationSelected(Locations locationSelected) {
		this.locationSelected = locationSelected;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	public boolean isDataOnly() {
		// Data-only mode counts only with root access. A saved true with rootAccess false reports
		// false.
		return dataOnly && rootAccess;
	}

	public void setDataOnly(boolean dataOnly) {
		this.dataOnly = dataOnly;
	}

	public boolean isRootAccess() {
		return rootAccess;
	}

	public void setRootAccess(boolean rootAccess) {
		this.rootAccess = rootAccess;
	}

	public boolean isDoubleProtect() {
		return doubleProtect;
	}

	public void setDoubleProtect(boolean doubleProtect) {
		this.doubleProtect = doubleProtect;
	}
}
