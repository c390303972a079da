/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): what the file system knows of one
 * file or folder.
 */
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {
    public final DbxPath path;
    public final boolean isFolder;
    public final long size;
    public final Date modifiedTime;

    DbxFileInfo(DbxPath path, java.io.File file) {
        this.path = path;
        this.isFolder = file.isDirectory();
        this.size = file.length();
        this.modifiedTime = new Date(file.lastModified());
    }
}
