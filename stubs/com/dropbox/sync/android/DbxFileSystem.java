/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): the linked account's files, kept
 * in a local folder, with the calls the app makes on them.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps each DbxPath onto a file under the account's local root folder, so the sync calls only
 * check that the account is still linked and then return at once. Every call that touches a path
 * throws Unauthorized once the account is unlinked. isFolder, listFolder and delete throw on a
 * missing path, and delete removes a whole folder tree.
 */
public class DbxFileSystem {
    private final DbxAccount account;

    private DbxFileSystem(DbxAccount account) {
        this.account = account;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null || !account.isLinked()) {
            throw new DbxException.Unauthorized("The account is not linked");
        }
        return new DbxFileSystem(account);
    }

    public void awaitFirstSync() throws DbxException {
        checkLinked();
    }

    public void syncNowAndWait() throws DbxException {
        checkLinked();
    }

    public DbxSyncStatus getSyncStatus() throws DbxException {
        checkLinked();
        return new DbxSyncStatus();
    }

    public boolean exists(DbxPath path) throws DbxException {
        return local(path).exists();
    }

    public boolean isFolder(DbxPath path) throws DbxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DbxException("No file or folder at " + path);
        }
        return file.isDirectory();
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File folder = local(path);
        File[] files = folder.listFiles();
        if (!folder.isDirectory() || files == null) {
            throw new DbxException("No folder at " + path);
        }
        List<DbxFileInfo> result = new ArrayList<>();
        for (File file : files) {
            result.add(new DbxFileInfo(new DbxPath(path + "/" + file.getName()), file));
        }
        return result;
    }

    public DbxFile create(DbxPath path) throws DbxException {
        File file = local(path);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) {
                throw new DbxException("A file already exists at " + path);
            }
        } catch (IOException e) {
            throw new DbxException("Cannot create " + path, e);
        }
        return new DbxFile(path, file);
    }

    public DbxFile open(DbxPath path) throws DbxException {
        File file = local(path);
        if (!file.isFile()) {
            throw new DbxException("No file at " + path);
        }
        return new DbxFile(path, file);
    }

    public void createFolder(DbxPath path) throws DbxException {
        File folder = local(path);
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new DbxException("Cannot create folder " + path);
        }
    }

    public void delete(DbxPath path) throws DbxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DbxException("No file or folder at " + path);
        }
        deleteTree(file);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private File local(DbxPath path) throws DbxException {
        checkLinked();
        return new File(account.getRoot(), path.toString().substring(1));
    }

    private void checkLinked() throws DbxException.Unauthorized {
        if (!account.isLinked()) {
            throw new DbxException.Unauthorized("The account was unlinked");
        }
    }
}
