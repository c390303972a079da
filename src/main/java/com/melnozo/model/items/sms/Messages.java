/*
 * In-memory model of the messages backup item. It reports the SMS type and a label key built from
 * that type, and it holds the last and next backup times and an error message that other code sets
 * and reads.
 */
package com.melnozo.model.items.sms;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;

import java.util.Date;

public class Messages extends Item {

    /**
     * Null until a setter runs; nothing in this class saves these values.
     */
    private Date lastBackupTime;
    private Date nextBackupTime;
    private String error;

    @Override
    public ItemTypes getType() {
        return ItemTypes.SMS;
    }

    @Override
    public String getName() {
        // Builds a key, not display text: the fixed prefix plus the enum's string form.
        return "label.item.type."+ItemTypes.SMS.toString();
    }

    @Override
    public Drawable getIcon() {
        // There is no icon of its own, so callers always get null.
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
    public void setLastBackupTime(Date date) {
        this.lastBackupTime = date;
    }

    @Override
    public void setNextBackupTime(Date date) {
        this.nextBackupTime = date;
    }

    @Override
    public void setError(String error) {
        this.error = error;
    }
}
