/*
 * Common file operations implemented here over local disk, Dropbox, a zip entry and a forwarding
 * wrapper, with java.io stream types for reading and writing. FILE_TYPE_XML is the ".xml"
 * extension constant; what createFile(String) returns differs between implementations.
 */
package com.melnozo.model.storage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public interface File {
    public static final String FILE_TYPE_XML = ".xml";

    public boolean exists();

    public List<File> listFiles();

    public boolean isDirectory();

    public boolean createFile();

    public File createFile(String path);

    public boolean createDirectory();

    public boolean delete();

    public String getPath();

    public FileInputStream getReadStream() throws IOException;

    public FileOutputStream getWriteStream() throws IOException;

    public void close();

    public long lastModified();

    public boolean setLastModified(long time);
}
