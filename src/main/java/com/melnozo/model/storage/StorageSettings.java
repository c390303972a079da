/*
 * Mutable bean of four storage option flags, each false by default, plus an Android Context set
 * separately; it holds no logic beyond its getters and setters.
 */
package com.melnozo.model.storage;

import android.content.Context;

public class StorageSettings implements Settings {
    private boolean dataOnly = false;
    private boolean rootAccess = false;
    private boolean doubleProtect = false;
    private boolean liveBackup = false;

    /**
     * Null until setContext is called; it is not set by construction.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isDataOnly() {
        return dataOnly;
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

    public boolean isLiveBackup() {
        return liveBackup;
    }

    public void setLiveBackup(boolean liveBackup) {
        this.liveBackup = liveBackup;
    }
}
