package com.melnozo.application;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;

/**
 * Stand-in for the device's wallpaper service: Robolectric 4.18.1's own WallpaperManager shadow
 * does not load at SDK 35 (it names an SDK 36 class). Keeps the wallpaper in memory.
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn {
    private static Bitmap wallpaper;

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper == null ? null : new BitmapDrawable(wallpaper);
    }

    @Implementation
    protected Bitmap getBitmap() {
        return wallpaper;
    }

    @Implementation
    protected void setStream(InputStream data) {
        wallpaper = BitmapFactory.decodeStream(data);
    }

    @Implementation
    protected void clear() {
        wallpaper = null;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
