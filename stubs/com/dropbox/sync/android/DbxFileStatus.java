/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): the transfer state of one file.
 * The local folder is the account, so a file is complete as soon as it is written.
 */
package com.dropbox.sync.android;

public class DbxFileStatus {
    public final long bytesTransferred;
    public final long bytesTotal;

    DbxFileStatus(long bytesTransferred, long bytesTotal) {
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }
}
