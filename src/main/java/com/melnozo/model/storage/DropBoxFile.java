/*
 * Implements File over a Dropbox Sync DbxFileSystem addressed by a path string. The DbxPath and
 * the opened DbxFile are built lazily and cached in transient fields, so a serialized instance
 * keeps only the path. Library DbxExceptions become RuntimeExceptions carrying message keys,
 * except in createDirectory and delete, which report failure as false. Streams and modification
 * time open the file on first use and keep it open until close() drops the handle.
 */
package com.melnozo.model.storage;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropBoxFile implements File {
    /**
     * The only non-transient state; the cached path and file handle are rebuilt from it.
     */
    private String path;
    private transient DbxFile dbxFile;
    private transient DbxPath dbxPath;
    private transient DbxFileSystem dbxFileSystem;

    public DropBoxFile() {
    }

    public DropBoxFile(String path, DbxFileSystem dbxFileSystem) {
        this.path = path;
        this.dbxFileSystem = dbxFileSystem;
    }

    @Override
    public boolean exists() {
        boolean result = false;
        try {
            result = dbxFileSystem.exists(getDbxPath());
        } catch (DbxException e) {
            throw new RuntimeException("error.file.exists.failed", e);
        }
        return result;
    }

    @Override
    public List<File> listFiles() {
        try {
            List<File> result = new ArrayList<>();
            List<DbxFileInfo> infos = dbxFileSystem.listFolder(getDbxPath());
            for (DbxFileInfo info : infos) {
                // Each child shares this instance's file system and starts with nothing opened.
                result.add(new DropBoxFile(info.path.toString(), dbxFileSystem));
            }
            return result;
        } catch (DbxException e) {
            throw new RuntimeException("error.file.listfiles.failed", e);
        }
    }

    @Override
    public boolean isDirectory() {
        boolean result = false;
        try {
            result = dbxFileSystem.isFolder(getDbxPath());
        } catch (DbxException e) {
            throw new RuntimeException("error.file.isdirectory.failed", e);
        }
        return result;
    }

    @Override
    public boolean createFile() {
        boolean result = false;
        try {
            // Returns false without creating anything when the path already exists; otherwise the
            // created DbxFile stays open in dbxFile, and later stream calls reuse it until
            // close().
            if (exists()) {
                return false;
            }
            dbxFile = dbxFileSystem.create(getDbxPath());
            result = true;
        } catch (DbxException e) {
            throw new RuntimeException("error.file.create.failed", e);
        }
        return result;
    }

    @Override
    public File createFile(String name) {
        // The name is used as a full path, not relative to this file, and a trailing slash selects
        // a folder: "backup/" makes a folder, "backup/a.xml" makes a file. The file branch ignores
        // createFile's result.
        DropBoxFile dbxfile = new DropBoxFile(name, dbxFileSystem);
        if (!dbxfile.exists()) {
            if (name.endsWith("/")) {
                if (!dbxfile.createDirectory()) {
                    throw new RuntimeException("error.file.create.failed");
                }
            } else {
                dbxfile.createFile();
            }
        }

        return dbxfile;
    }

    @Override
    public boolean createDirectory() {
        boolean result = false;
        try {
            // Any DbxException here is reported as false rather than thrown.
            dbxFileSystem.createFolder(getDbxPath());
            result = true;
        } catch (DbxException e) {
        }
        return result;
    }

    @Override
    public boolean delete() {
        boolean result = false;
        try {
            // Any DbxException is reported as false, so a failed delete and a successful one
            // differ only in the return value.
            dbxFileSystem.delete(getDbxPath());
            result = true;
        } catch (DbxException e) {
        }

        return result;
    }

    @Override
    public String getPath() {
        // Prefers the stored path string; only without one does it ask the opened file for its
        // path.
        return path != null ? path : getDbxFile().getPath().toString();
    }

    @Override
    public FileInputStream getReadStream() {
        try {
            return getDbxFile().getReadStream();
        } catch (IOException e) {
            throw new RuntimeException("error.file.getreadstream.failed", e);
        }
    }

    @Override
    public FileOutputStream getWriteStream() {
        try {
            return getDbxFile().getWriteStream();
        } catch (IOException e) {
            throw new RuntimeException("error.file.getwritestream.failed", e);
        }
    }

    @Override
    public void close() {
        if (dbxFile != null) {
            dbxFile.close();
            // A later call opens the path again.
            dbxFile = null;
        }
    }

    @Override
    public long lastModified() {
        try {
            // The modification Date is converted to epoch milliseconds.
            return getDbxFile().getInfo().modifiedTime.getTime();
        } catch (DbxException e) {
            throw new RuntimeException("error.dropboxfile.open.failed", e);
        }
    }

    @Override
    public boolean setLastModified(long time) {
        // Always false; the time is left unchanged.
        return false;
    }

    /**
     * Opens once and caches, so repeated stream calls share one DbxFile handle until close()
     * clears it.
     */
    public DbxFile getDbxFile() {
        if (dbxFile == null) {
            try {
                dbxFile = dbxFileSystem.open(getDbxPath());
            } catch (DbxException e) {
                throw new RuntimeException("error.dropboxfile.open.failed", e);
            }
        }
        return dbxFile;
    }

    /**
     * The path string is parsed once; an invalid path surfaces as a RuntimeException.
     */
    public DbxPath getDbxPath() {
        if (dbxPath == null) {
            try {
                dbxPath = new DbxPath(this.path);
            } catch (DbxPath.InvalidPathException e) {
                throw new RuntimeException("error.dropboxfile.invalidpath", e);
            }
        }
        return dbxPath;
    }

    public DbxFileSystem getDbxFileSystem() {
        return dbxFileSystem;
    }
}
