/*
 * Implements File over java.io.File. The path string is the persisted state, while the
 * java.io.File is marked @Transient for Simple XML and rebuilt from the path by each method when
 * null, as after creation through the no-arg constructor. Children returned by listFiles come from
 * the private constructor, which sets only the java.io.File and leaves path null, so they never
 * need that rebuild.
 */
package com.melnozo.model.storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Transient;

public class LocalFile implements File {
    private String path;
    @Transient
    private java.io.File file;

    public LocalFile() {
    }

    public LocalFile(String path) {
        this.path = path;
        // Built eagerly here; the null checks below serve instances made without a path.
        file = new java.io.File(path);
    }

    private LocalFile(java.io.File file) {
        // The path stays null, so every method relies on this java.io.File being set.
        this.file = file;
    }

    @Override
    public boolean exists() {
        if (file == null) {
            file = new java.io.File(path);
        }
        return file.exists();
    }

    @Override
    public List<File> listFiles() {
        List<File> result = new ArrayList<>();
        // Non-directories, and directories whose listing comes back null, give an empty list
        // rather than null.
        if (isDirectory()) {
            java.io.File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (java.io.File fl : files) {
                    result.add(new LocalFile(fl));
                }
            }
        }

        return result;
    }

    @Override
    public boolean isDirectory() {
        if (file == null) {
            file = new java.io.File(path);
        }
        return file.isDirectory();
    }

    @Override
    public boolean createFile() {
        boolean result = false;
        try {
            if (file == null) {
                file = new java.io.File(path);
            }
            // For an existing directory mkdirs does nothing and createNewFile returns false;
            // otherwise missing parents are made first, e.g. "/sdcard/a/b.xml" creates "/sdcard/a"
            // and then "b.xml".
            if (file.isDirectory()) {
                file.mkdirs();
            } else if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Returns false when the file already exists rather than throwing.
            result = file.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException("error.file.create.failed", e);
        }
        return result;
    }

    @Override
    public File createFile(String name) {
        // The name is a full path; a trailing slash makes a directory through mkdirs, otherwise a
        // file, and either way the returned object points at that path.
        LocalFile result = new LocalFile(name);
        if (!result.exists()) {
            if (name.endsWith("/")) {
                result.createDirectory();
            } else {
                result.createFile();
            }
        }

        return result;
    }

    @Override
    public boolean createDirectory() {
        if (file == null) {
            file = new java.io.File(path);
        }
        // mkdirs also creates missing parents, and returns false when the directory already
        // exists.
        return file.mkdirs();
    }

    @Override
    public boolean delete() {
        if (file == null) {
            file = new java.io.File(path);
        }
        return file.delete();
    }

    @Override
    public String getPath() {
        if (path != null && file == null) {
            file = new java.io.File(path);
        }
        // java.io.File normalizes the path, so "a/b/" comes back as "a/b".
        return file.getPath();
    }

    @Override
    public FileInputStream getReadStream() throws IOException {
        if (file == null) {
            file = new java.io.File(path);
        }
        return new FileInputStream(file);
    }

    @Override
    public FileOutputStream getWriteStream() throws IOException {
        if (file == null) {
            file = new java.io.File(path);
        }
        // Opening a FileOutputStream this way truncates any existing content.
        return new FileOutputStream(file);
    }

    @Override
    public void close() {
    }

    @Override
    public long lastModified() {
        if (file == null) {
            file = new java.io.File(path);
        }
        // java.io.File returns 0 when the file does not exist.
        return file.lastModified();
    }

    @Override
    public boolean setLastModified(long time) {
        if (file == null) {
            file = new java.io.File(path);
        }
        return file.setLastModified(time);
    }
}
