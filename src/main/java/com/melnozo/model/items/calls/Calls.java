/*
 * Describes the call log as a backup item of type CALL, holding last and next backup times and an
 * error text as plain fields that are set from outside.
 */
package com.melnozo.model.items.calls;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;

import java.util.Date;

public class Calls extends Item {
    /**
     * Each of these fields stays null until its setter below is called.
     */
    private Date lastBackupTime;
    private Date nextBackupTime;
    private String error;

    @Override
    public ItemTypes getType() {
        return ItemTypes.CALL;
    }

    @Override
    public String getName() {
        // The name is the fixed prefix joined to the CALL type name, and the icon below is always
        // null.
        return "label.item.type." + ItemTypes.CALL.toString();
    }

    @Override
    public Drawable getIcon() {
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
    public void setLastBackupTime(Date time) {
        lastBackupTime = time;
    }

    @Override
    public void setNextBackupTime(Date time) {
        nextBackupTime = time;
    }

    @Override
    public void setError(String error) {
        this.error = error;
    }
}
