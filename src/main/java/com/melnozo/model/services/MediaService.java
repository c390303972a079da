/*
 * Lists images, audio or video from the MediaStore external content provider as a MediaList. The
 * three public methods differ only in the URI passed to getMediaList. getMediaList keeps each row
 * whose file path does not contain excludePath and whose file still exists on disk.
 */
package com.melnozo.model.services;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.melnozo.model.items.media.MediaItem;
import com.melnozo.model.items.media.MediaList;

import java.io.File;
import java.util.Arrays;

public class MediaService {

    public static final String TAG = "MLOG: " + MediaService.class.getSimpleName();

    private Context context;

    public MediaService(Context context) {
        this.context = context;
    }

    public MediaList getImageList(String excludePath) {
        return getMediaList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, excludePath);
    }

    public MediaList getMusicList(String excludePath) {
        return getMediaList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, excludePath);
    }

    public MediaList getVideoList(String excludePath) {
        return getMediaList(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, excludePath);
    }

    private MediaList getMediaList(Uri uri, String excludePath) {

        MediaList result = new MediaList();

        ContentResolver cr = context.getContentResolver();
        // Null projection, selection and sort order return every column and every row, in the
        // provider's own order.
        Cursor cur = cr.query(uri, null, null, null, null);
        if (cur != null) {

            Log.d(TAG, "Media count: " + cur.getCount());
            Log.d(TAG, "Media Columns: " + Arrays.toString(cur.getColumnNames()));

            try {
                while (cur.moveToNext()) {

                    // The Images.Media column names work for all three URIs because _ID, DATA and
                    // DISPLAY_NAME come from the shared BaseColumns and MediaColumns sets.
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
                    String fullFilename = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                    String filename = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

                    // Paths that contain excludePath are left out. A null excludePath or a null DATA
                    // value throws NullPointerException.
                    if (!fullFilename.contains(excludePath)) {
                        File imageFile = new File(fullFilename);
                        // Rows pointing at deleted files are skipped. Modification time and size
                        // are read from the file system rather than from the provider.
                        if (imageFile.exists()) {
                            long lastModified = imageFile.lastModified();
                            long size = imageFile.length();
                            result.addMediaItem(new MediaItem(id, fullFilename, filename, lastModified, size));
                        }
                    }
                }
            } finally {
                cur.close();
            }
        }

        return result;
    }

}
