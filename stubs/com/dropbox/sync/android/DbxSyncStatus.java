/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): the sync state of the whole file
 * system. Writes go straight to the local folder, so nothing is ever left in progress.
 */
package com.dropbox.sync.android;

public class DbxSyncStatus {
    public final OperationStatus upload = new OperationStatus();

    public static class OperationStatus {
        public final boolean inProgress = false;
    }
}
