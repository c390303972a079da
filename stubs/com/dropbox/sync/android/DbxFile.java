/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): an open file of the account's
 * local folder.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes go straight to a local file with no syncing, and getSyncStatus reports any
 * existing file as fully transferred.
 */
public class DbxFile {
    private final DbxPath path;
    private final File file;
    private boolean open = true;

    DbxFile(DbxPath path, File file) {
        this.path = path;
        this.file = file;
    }

    public DbxPath getPath() {
        return path;
    }

    public FileInputStream getReadStream() throws IOException {
        checkOpen();
        return new FileInputStream(file);
    }

    public FileOutputStream getWriteStream() throws IOException {
        checkOpen();
        return new FileOutputStream(file);
    }

    public DbxFileInfo getInfo() throws DbxException {
        if (!file.exists()) {
            throw new DbxException("No file at " + path);
        }
        return new DbxFileInfo(path, file);
    }

    public DbxFileStatus getSyncStatus() throws DbxException {
        long size = getInfo().size;
        return new DbxFileStatus(size, size);
    }

    public void close() {
        open = false;
    }

    private void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("File " + path + " is closed");
        }
    }
}
