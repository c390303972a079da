/*
 * Reads every row of the Android system settings table into a SettingsList and writes a
 * SettingsList back, reporting percentage progress to an optional ProgressObservable, and also
 * reads or replaces the device wallpaper. Writing first updates each named row, or inserts it when
 * no row matched, then deletes rows whose names are absent from the list. When an observer is
 * given, both list operations end by reporting 100. The Context passed in is kept for the life of
 * the service and supplies the ContentResolver and the WallpaperManager.
 */
package com.melnozo.model.services;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.settings.Pair;
import com.melnozo.model.items.settings.SettingsList;
import com.melnozo.model.storage.File;
import com.melnozo.model.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingsService {
    public static final String TAG = "MLOG: " + SettingsService.class.getSimpleName();

    private Context context;

    public SettingsService(Context context) {
        this.context = context;
    }

    public SettingsList getSystemSettingsList(ProgressObservable progress) {
        ContentResolver cr = context.getContentResolver();
        // Null projection, selection and sort arguments return every column of every row in the
        // system table.
        Cursor settingsCursor = cr.query(android.provider.Settings.System.CONTENT_URI, null, null, null, null);
        SettingsList res = new SettingsList();
        int percent = 0; int tempPercent = 0;

        if (settingsCursor != null) {
            // The row count only feeds the progress math; i starts at 1 so the last row gives
            // exactly 100, e.g. 3 rows give 33, 66, 100.
            int fileQty = settingsCursor.getCount();
            int i = 1;
            while (settingsCursor.moveToNext()) {
                int id = settingsCursor.getInt(settingsCursor.getColumnIndex(android.provider.Settings.NameValueTable._ID));
                String name = settingsCursor.getString(settingsCursor.getColumnIndex(android.provider.Settings.NameValueTable.NAME));
                String value = settingsCursor.getString(settingsCursor.getColumnIndex(android.provider.Settings.NameValueTable.VALUE));

                res.addSystemSettingPair(new Pair(id, name, value));
                Log.d(TAG, "Setting: " + name + " : " + value);

                if (progress != null) {
                    // Integer division repeats values when there are more than 100 rows, and only
                    // rises are sent: with 400 rows, rows 1 to 3 give 0 and send nothing, row 4
                    // gives 1.
                    percent = (i * 100) / fileQty;
                    if (percent > tempPercent) {
                        tempPercent = percent;
                        progress.notifyProgressObservers(percent);
                    }
                    i++;
                }
            }

            settingsCursor.close();
        }

        // Covers a null or empty cursor, where no percentage was sent, so the observer still
        // receives 100.
        if (progress != null && tempPercent < 100) {
            progress.notifyProgressObservers(100);
        }

        return res;
    }

    public void updateSettingsList(SettingsList settings, ProgressObservable progress) {
        ContentResolver cr = context.getContentResolver();
        // With an empty list the loop never runs, so the division by fileQty is never reached; the
        // size is also compared with the provider's row count below.
        int fileQty = settings.getSystemSettings().size();
        int percent = 0; int tempPercent = 0; int i = 1;

        // Update settings
        for (Pair pair : settings.getSystemSettings()) {
            ContentValues values = new ContentValues();
            values.put(android.provider.Settings.NameValueTable.VALUE, pair.getValue());
            // Rows are matched by NAME through a bound argument, and the return value is the
            // number of rows changed.
            int updated = cr.update(android.provider.Settings.System.CONTENT_URI,
                    values, android.provider.Settings.NameValueTable.NAME + "=?", new String[]{String.valueOf(pair.getName())});

            // No row carries this name, so both name and value are inserted as a new row.
            if (updated <= 0) {
                values.put(android.provider.Settings.NameValueTable.NAME, pair.getName());
                cr.insert(android.provider.Settings.System.CONTENT_URI, values);
            }

            if (progress != null) {
                percent = (i * 100) / fileQty;
                if (percent > tempPercent) {
                    tempPercent = percent;
                    progress.notifyProgressObservers(percent);
                }
                i++;
            }
        }

        // Delete unused settings
        Cursor settingsCursor = cr.query(android.provider.Settings.System.CONTENT_URI, null, null, null, null);
        if (settingsCursor != null) {
            List<String> forDelete = new ArrayList<>();
            // The name scan runs only when the provider holds more rows than the list has entries;
            // e.g. 10 list entries and 12 rows triggers it, 10 and 10 does not.
            if (settingsCursor.getCount() > fileQty) {
                while (settingsCursor.moveToNext()) {
                    String name = settingsCursor.getString(settingsCursor.getColumnIndex(android.provider.Settings.NameValueTable.NAME));
                    // Linear search over the list for each row, so the scan costs rows times
                    // entries.
                    if (!isSettingExist(name, settings.getSystemSettings())) {
                        forDelete.add(name);
                    }
                }
            }

            // Names are gathered first and the cursor is closed before any delete, so rows are not
            // removed while the cursor is still reading them.
            settingsCursor.close();

            for (String name : forDelete) {
                cr.delete(android.provider.Settings.System.CONTENT_URI,
                        android.provider.Settings.NameValueTable.NAME + "=?", new String[]{String.valueOf(name)});
            }
        }

        if (progress != null) {
            progress.notifyProgressObservers(100);
        }
    }

    public Bitmap getWallpaper() {
        // When the manager returns no drawable the method returns null rather than converting.
        Drawable wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
        if (wallpaperDrawable != null) {
            return Utilities.drawableToBitmap(wallpaperDrawable);
        } else {
            return null;
        }
    }

    public void setWallpaper(File wallpaper) throws IOException {
        // A null or missing file clears the wallpaper back to the system default; otherwise
        // try-with-resources closes the read stream after setStream.
        if (wallpaper != null && wallpaper.exists()) {
            try (InputStream is = wallpaper.getReadStream()) {
                WallpaperManager.getInstance(context).setStream(is);
            }
        } else {
            WallpaperManager.getInstance(context).clear();
        }
    }

    /**
     * Matches names exactly with equals; each Pair name must be non-null, while a null argument
     * simply matches nothing.
     */
    private boolean isSettingExist(String name, List<Pair> settings) {
        for (Pair pair : settings) {
            if (pair.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }
}
