/*
 * Abstract base that holds a wrapped File and forwards every interface method to it except
 * createFile(String), which stays abstract so each subclass decides. Subclasses override only the
 * calls they change and reach the wrapped file through the protected field or through super calls.
 */
package com.melnozo.model.storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class FileDecorator implements File {
    /**
     * Protected so subclasses can call the wrapped file directly instead of going through super.
     */
    protected File file;

    public FileDecorator(File file) {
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
