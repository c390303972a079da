package com.melnozo.application.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.melnozo.model.tasks.Locations;
import com.melnozo.model.utils.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Storage roots the app can back up to: the device storage always, and the SD card when a
 * removable volume is mounted. Needs Utilities.setContext first.
 */
public class ExternalStorage {

    private static final String APP_FILES_DIR = "/Android/data/";

    public static Map<Locations, File> getAllStorageLocations() {
        Map<Locations, File> locations = new HashMap<>();
        locations.put(Locations.DEVICE_STORAGE, Environment.getExternalStorageDirectory());
        Context context = Utilities.getContext();
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
                    locations.put(Locations.SD_CARD, volume.getDirectory());
                    break;
                }
            }
        } else if (context != null) {
            // Each mounted volume has its own app files folder; its root is the part before
            // /Android/data/.
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir != null && dir.getPath().contains(APP_FILES_DIR)
                        && Environment.isExternalStorageRemovable(dir)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    String path = dir.getPath();
                    locations.put(Locations.SD_CARD, new File(path.substring(0, path.indexOf(APP_FILES_DIR))));
                    break;
                }
            }
        }
        return locations;
    }
}
