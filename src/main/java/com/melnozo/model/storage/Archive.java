/*
 * Wraps another File and forwards each operation to it unchanged, except createFile(String), which
 * ignores the name and returns this wrapper. The DEFAULT_BUFFER_SIZE constant is the chunk size
 * FileInArchive uses when copying content into a zip entry.
 */
package com.melnozo.model.storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Archive implements File {
    /**
     * 1024 * 4 = 4096 bytes per copy chunk.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private File file;

    public Archive(File file) {
        this.file = file;
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public List<File> listFiles() {
        return file.listFiles();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean createFile() {
        return file.createFile();
    }

    @Override
    public File createFile(String name) {
        // Nothing is created and the name is ignored; callers get this same wrapper back.
        return this;
    }

    @Override
    public boolean createDirectory() {
        return file.createDirectory();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public FileInputStream getReadStream() throws IOException {
        return file.getReadStream();
    }

    @Override
    public FileOutputStream getWriteStream() throws IOException {
        return file.getWriteStream();
    }

    @Override
    public void close() {
        file.close();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public boolean setLastModified(long time) {
        return file.setLastModified(time);
    }
}
