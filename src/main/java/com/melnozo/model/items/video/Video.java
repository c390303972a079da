/*
 * Describes the video backup item. Its type is always VIDEOS, and it keeps last and next backup
 * times plus an error text, which the setters overwrite in place.
 */
package com.melnozo.model.items.video;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;

import java.util.Date;

public class Video extends Item {

    private String error;
    private Date lastBackupTime;
    private Date nextBackupTime;

    @Override
    public ItemTypes getType() {
        return ItemTypes.VIDEOS;
    }

    @Override
    public String getName() {
        // Returns a label key rather than display text: the prefix joined with whatever
        // ItemTypes.VIDEOS.toString() yields.
        return "label.item.type." + ItemTypes.VIDEOS.toString();
    }

    @Override
    public Drawable getIcon() {
        // No icon is provided, so callers receive null and must handle that.
        return null;
    }

    @Override
    public Date getLastBackupTime() {
        return lastBackupTime;
    }

    @Override
    public Date getNextBackupTime() {
        return nextBackupTime;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public void setLastBackupTime(Date lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    @Override
    public void setNextBackupTime(Date nextBackupTime) {
        this.nextBackupTime = nextBackupTime;
    }

    @Override
    public void setError(String error) {
        this.error = error;
    }

}
