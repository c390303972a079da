/*
 * Treats one zip entry inside an archive File as a file, the entry name being the item type's
 * string plus an extension. exists() and getInputStream() scan the archive's entries for that
 * name, while createFile() writes a new zip holding the storage file's bytes through the archive's
 * write stream. Calls without zip logic fall through FileDecorator to the archive itself, so
 * delete, getPath, lastModified and getWriteStream act on the whole archive; listFiles,
 * isDirectory and getReadStream throw.
 */
package com.melnozo.model.storage;

import com.melnozo.model.items.ItemTypes;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileInArchive extends FileDecorator {
    private String fileType;
    private ItemTypes type;
    private File archive;
    private File storage;

    /**
     * The archive is both the decorated file and the zip source; file is only the content source
     * copied in by createFile.
     */
    public FileInArchive(File archive, File file, ItemTypes type, String fileType) {
        super(archive);
        this.archive = archive;
        storage = file;
        this.type = type;
        this.fileType = fileType;
    }

    @Override
    public boolean exists() {
        boolean result = false;
        try {
            ZipInputStream zipin;
            try {
                zipin = new ZipInputStream(archive.getReadStream());
                try {
                    ZipEntry entry;
                    while ((entry = zipin.getNextEntry()) != null) {
                        // For a type whose toString() is "A" and fileType ".xml", the entry
                        // searched for is "A.xml".
                        String entryName = type.toString() + fileType;
                        if (entryName.equals(entry.getName())) {
                            return true;
                        }
                    }
                } finally {
                    zipin.close();
                }
            } catch (EOFException ex) {
                result = false;
            }
        } catch (IOException e) {
            throw new RuntimeException("error.file.not.found", e);
        }
        return result;
    }

    @Override
    public List<File> listFiles() {
        throw new RuntimeException("error.method.not.implemented");
    }

    @Override
    public boolean isDirectory() {
        throw new RuntimeException("error.method.not.implemented");
    }

    @Override
    public boolean createFile() {
        // Writing through the archive's write stream replaces its contents; for a LocalFile
        // archive the file is truncated, so the zip ends up with this single entry.
        try (ZipOutputStream zipOut = new ZipOutputStream(archive.getWriteStream())) {
            java.io.File storageFile = new java.io.File(storage.getPath());
            // The entry is named after the storage path's last segment, not type plus fileType, so
            // exists() finds it only when the two agree, e.g. storage ".../A.xml" with type "A"
            // and ".xml".
            zipOut.putNextEntry(new ZipEntry(storageFile.getName()));
            try (FileInputStream in = storage.getReadStream()) {
                // Copies in 4096-byte chunks until read returns -1.
                byte[] buffer = new byte[Archive.DEFAULT_BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
            }
            zipOut.flush();
            return true;
        } catch (IOException e) {
            throw new RuntimeException("error.file.archive.add.failed", e);
        }
    }

    @Override
    public File createFile(String name) {
        // Always returns null.
        return null;
    }

    @Override
    public boolean createDirectory() {
        return super.createDirectory();
    }

    @Override
    public boolean delete() {
        return super.delete();
    }

    @Override
    public String getPath() {
        return super.getPath();
    }

    @Override
    public FileInputStream getReadStream() {
        throw new RuntimeException("error.method.not.implemented");
    }

    @Override
    public FileOutputStream getWriteStream() throws IOException {
        return super.getWriteStream();
    }

    /**
     * Returns the ZipInputStream positioned at the start of the matching entry, so reading it
     * yields only that entry's bytes; the caller must close it, which also closes the archive's
     * read stream.
     */
    public InputStream getInputStream() {
        ZipInputStream zipin = null;
        try {
            zipin = new ZipInputStream(archive.getReadStream());
            ZipEntry entry;
            while ((entry = zipin.getNextEntry()) != null) {
                String entryName = type.toString() + fileType;
                if (entryName.equals(entry.getName())) {
                    return zipin;
                }
            }
            zipin.close();
        } catch (IOException e) {
            try {
                if (zipin != null) {
                    zipin.close();
                }
            } catch (IOException ignored) {
            }
            throw new RuntimeException("error.file.not.found", e);
        }
        // Reached after scanning every entry without a match; the stream was closed above.
        throw new RuntimeException("error.file.not.found");
    }

    @Override
    public void close() {
    }

    @Override
    public long lastModified() {
        return super.lastModified();
    }

    @Override
    public boolean setLastModified(long time) {
        return super.setLastModified(time);
    }
}
