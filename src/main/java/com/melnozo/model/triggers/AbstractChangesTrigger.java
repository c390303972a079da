/*
 * Turns content provider change notifications into a sticky boolean flag. A subclass's init passes
 * its URI to the protected init; after that, each onChange sets state until a caller clears it
 * with reset.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.Log;

public abstract class AbstractChangesTrigger extends ContentObserver implements ChangesTrigger {
    protected final String TAG =  "MLOG: " + this.getClass().getSimpleName();

    protected boolean state = false;
    protected boolean initialized  = false;

    @Override
    public void onChange(boolean selfChange) {
        Log.d(TAG, "onChange ");
        super.onChange(selfChange);
        state = true;
    }

    public AbstractChangesTrigger() {
        super(null);
    }

    public abstract void init(Context context);

    protected void init(Context context, Uri uri) {
        // Registers the observer at most once per instance, even if init runs again; descendant
        // URIs also notify it.
        if (!initialized) {
            context.getContentResolver().registerContentObserver(uri, true, this);
            initialized = true;
        }
    }

    @Override
    public boolean isChanged() {
        return state;
    }

    @Override
    public void reset() {
        state = false;
    }

}
