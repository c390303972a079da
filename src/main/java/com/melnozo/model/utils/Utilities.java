/*
 * Gathers static helpers used across the backup model, all working through the File abstraction
 * (local, archive or DropBox). Some walk folder trees: they find a type folder, copy a tree
 * through a root shell, zip, unzip, delete or check for files. Others copy single files, wait on
 * DropBox sync, convert drawables, load app icons and map item types to groups. copyFile leaves a
 * DropBox destination open when it is the last file, and checkFileComplete then waits for its
 * transfer and closes it. loadIcon needs setContext to have been called first.
 */
package com.melnozo.model.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxSyncStatus;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.application.Application;
import com.melnozo.model.storage.Archive;
import com.melnozo.model.storage.DropBoxFile;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.LocalFile;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utilities {

    public static final String TAG = "MLOG: " + Utilities.class.getSimpleName();

    /**
     * Set through setContext; getContext returns null until then, so loadIcon would fail before
     * that call.
     */
    private static Context context;

    public static String defaultSmsApp = null;

    /**
     * Depth-first search for the first folder whose path ends with "/" plus the type name, e.g.
     * "/backup/SMS" for SMS; children are tried in listFiles order and null is returned for a null
     * storage, a plain file or no match.
     */
    public static File search(ItemTypes itemType, File storage) {
        File result = null;
        if(storage != null && storage instanceof DropBoxFile) {
            try {
                DropBoxFile drbStorage = (DropBoxFile)storage;
                // Runs for every DropBox node visited, including each recursive child, so listing
                // sees synced content; a failure is only logged and the search goes on.
                drbStorage.getDbxFileSystem().awaitFirstSync();
            } catch (DbxException e) {
                Log.d(TAG, "Error during path search:\n" + Log.getStackTraceString(e));
            }
        }

        if(storage != null && storage.isDirectory()) {
            if(storage.getPath().endsWith("/" + itemType.toString())) {
                result = storage;
            } else {
                for(File child : storage.listFiles()) {
                    File found = search(itemType, child);
                    if(found != null) {
                        result = found;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Recursively copy a directory tree using root shell commands
     *
     */
    public static void copyDir(String sourcePath, String dstFolder) throws TimeoutException, RootDeniedException,
            IOException, InterruptedException {
        // Filled with the entries of sourcePath by the listing command; it is read only after that
        // command reports finished.
        List<LsCommand.DirEntry> dir = new ArrayList<>();
        Command ls = new LsCommand(0, sourcePath, dir);
        RootTools.getShell(true).add(ls);
        // wait until the directory listing is done
        while (!ls.isFinished()) {
            Thread.sleep(10);
        }
        // Copies take the owner of the destination folder, and no access for other users.
        String owner = "$(stat -c %u:%g " + shellQuote(dstFolder) + ")";
        for (LsCommand.DirEntry item : dir) {
            File target = new LocalFile(dstFolder + "/" + item.getName());
            if (item.isDirectory()) {
                // mkdir, chown and chmod are queued without waiting for them before the recursive
                // copy starts.
                RootTools.getShell(true).add(new CommandCapture(0, new String[]{"mkdir " + shellQuote(target.getPath())}));
                RootTools.getShell(true)
                        .add(new CommandCapture(0, false, new String[]{"chown " + owner + " " + shellQuote(target.getPath())}));
                RootTools.getShell(true)
                        .add(new CommandCapture(0, false, new String[]{"chmod 771 " + shellQuote(target.getPath())}));
                // Recursion copies the subfolder's contents into the new folder, so the tree is
                // walked depth-first.
                copyDir(sourcePath + "/" + item.getName(), target.getPath());
            } else {
                // Files are copied with cat and a shell redirect, so the write happens with root
                // rights on the target path.
                RootTools.getShell(true)
                        .add(new CommandCapture(0, false,
                        new String[]{"cat " + shellQuote(sourcePath + "/" + item.getName()) + " > " + shellQuote(target.getPath())}));
                RootTools.getShell(true)
                        .add(new CommandCapture(0, false, new String[]{"chown " + owner + " " + shellQuote(target.getPath())}));
                RootTools.getShell(true)
                        .add(new CommandCapture(0, false, new String[]{"chmod 660 " + shellQuote(target.getPath())}));
            }
        }
    }

    /**
     * Wrap a value in single quotes so the shell treats it as one literal argument
     *
     */
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b', which the shell reads back as a'b.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Zip the content of a folder into a file
     *
     */
    public static void zipDirectory(File sourceFolder, File destinationZipFile) throws IOException {
        // Closing the ZipOutputStream at the end of the try writes the zip's central directory;
        // entry names are built relative to sourceFolder.
        try (ZipOutputStream zos = new ZipOutputStream(destinationZipFile.getWriteStream())) {
            zip(sourceFolder, sourceFolder, zos);
        }
    }

    /**
     * Recursive zip a folder file 
     *
     */
    private static void zip(File directory, File base, ZipOutputStream zos) throws IOException {

        // Only plain files become entries, so folders with no files leave nothing in the archive.
        List<File> files = directory.listFiles();
        byte[] buffer = new byte[8192];
        int read = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                zip(file, base, zos);
            } else {
                try (FileInputStream in = file.getReadStream()) {
                    // The name is the path with the base folder and its slash removed: base
                    // /sdcard/x and file /sdcard/x/a/b.txt give "a/b.txt".
                    ZipEntry entry = new ZipEntry(file.getPath().substring(base.getPath().length()+1));

                    // putNextEntry also closes the previous entry, so no explicit closeEntry is
                    // needed between files.
                    zos.putNextEntry(entry);

                    while (-1 != (read = in.read(buffer))) {
                        zos.write(buffer, 0, read);
                    }
                }

            }
        }
    }

    /**
     * Unzip a source file to a destination directory
     *
     *
     */
    public static void unzip(File source, File dstDirectory) throws IOException {
        // Both paths are reopened as java.io.File, so this overload reads and writes through the
        // local filesystem by path.
        java.io.File src = new java.io.File(source.getPath());
        java.io.File dst = new java.io.File(dstDirectory.getPath());
        unzip(src, dst);
    }

    /**
     * Unzip a source file to a destination directory
     *
     *
     */
    public static void unzip(java.io.File source, java.io.File dstDirectory) throws IOException {
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(source)) {
            for (Enumeration<? extends java.util.zip.ZipEntry> entries = zipFile.entries(); entries
                    .hasMoreElements();) {
                java.util.zip.ZipEntry entry = entries.nextElement();
                java.io.File file = new java.io.File(dstDirectory, entry.getName());
                // skip entries that would be written outside the destination directory
                if (!file.getCanonicalPath().startsWith(dstDirectory.getCanonicalPath() + java.io.File.separator)) {
                    continue;
                }
                // mkdirs leaves a folder that already exists as it is.
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created on demand because zips may list a file without a
                    // separate entry for its folder.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    try (java.io.InputStream in = zipFile.getInputStream(entry);
                         java.io.BufferedOutputStream out = new java.io.BufferedOutputStream(
                                 new java.io.FileOutputStream(file))) {
                        byte[] buffer = new byte[8192];
                        int read;

                        while (-1 != (read = in.read(buffer))) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes children before their folder, depth-first; the results of delete are not checked, so
     * a failed removal goes unnoticed.
     */
    public static void delete(File root) {

        if (root.isDirectory()) {
            for (File file : root.listFiles()) {
                delete(file);
            }
        }
        root.delete();
    }

    /**
     * Check if folder or his subfolders contains files
     *
     */
    public static boolean containsFiles(File file) {
        boolean isContains = false;

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (containsFiles(child)) {
                    isContains = true;
                    break;
                }
            }
        } else {
            isContains = true;
        }

        return isContains;
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, false);
    }

    /**
     *
     * Just copy source to target
     *
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copyFile(File src, File dst, boolean lastFile) throws IOException {
        // The destination is created when missing so that getWriteStream has a file to open.
        if(!dst.exists()){
            dst.createFile();
        }
        try (InputStream is = src.getReadStream(); OutputStream os = dst.getWriteStream()) {
            byte[] buf = new byte[Archive.DEFAULT_BUFFER_SIZE];
            int len;
            while ((len = is.read(buf)) != -1){
                os.write(buf, 0, len);
            }
        }
        // src is closed after the streams, along with the File object itself.
        src.close();
        // When lastFile is true and dst is a DropBox file it stays open, so the caller must close
        // it, as checkFileComplete does after the transfer ends.
        if(!(lastFile && dst instanceof DropBoxFile)) {
            Log.d(TAG, "Destination close!");
            dst.close();
        }
    }

    /**
     *
     * Copy file to the destination directory
     *
     * @param src
     * @param dstDir
     * @throws IOException
     */
    public static void copyFileToDir(File src, File dstDir) throws IOException {
        String filePath = src.getPath();
        // Takes the text after the last '/': "/a/b/c.txt" gives "c.txt", and a path with no slash
        // is used whole.
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        File dst = dstDir.createFile(dstDir.getPath()+'/'+fileName);
        // Uses the two-argument form, so lastFile is false and dst is closed after copying.
        copyFile(src, dst);
    }

    /**
     *
     * Convert drawable to bitmap
     *
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Returns the bitmap the drawable already holds instead of drawing a new one.
            return bitmapDrawable.getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        // An intrinsic size of zero or -1, reported by drawables with no natural size, becomes 1,
        // so such drawables render into a 1x1 bitmap.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw at its old bounds, possibly
        // empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     *
     * Load application icon
     *
     * @param app
     * @return
     */
    public static Drawable loadIcon(Application app) {
        Drawable icon = null;
        try {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(app.getPackageName(), 0);
            icon = info.loadIcon(getContext().getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Error during load application icon: \n"+Log.getStackTraceString(e));
        }

        return icon;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        Utilities.context = context;
    }

    /**
     *
     * Check if file uploaded or downloaded if it DbxFile
     *
     * @param file
     * @param syncWholeDrop
     */
    public static void checkFileComplete(File file, boolean syncWholeDrop) {
        if(file instanceof DropBoxFile) {
            try {
                DropBoxFile drbFile = (DropBoxFile)file;
                DbxFileSystem dfs = drbFile.getDbxFileSystem();
                dfs.syncNowAndWait();
                DbxFileStatus status = drbFile.getDbxFile().getSyncStatus();
                // Polls once a second while a transfer is still under way; bytesTransferred of -1
                // ends the wait at once.
                while(status.bytesTransferred > -1 && status.bytesTotal > status.bytesTransferred) {
                    Thread.sleep(1000);
                    status = drbFile.getDbxFile().getSyncStatus();
                }
                // Closes the file here, which covers a DropBox destination that copyFile left open
                // as its last file.
                file.close();
                if(syncWholeDrop) {
                    DbxSyncStatus syncStatus = dfs.getSyncStatus();
                    // With syncWholeDrop, waits further until the file system reports no uploads
                    // in progress, not just this file's.
                    while(syncStatus.upload.inProgress) {
                        Thread.sleep(1000);
                        syncStatus = dfs.getSyncStatus();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error DropBox filesystem sync.\n"+ Log.getStackTraceString(e));
            }
        }
    }


    /**
     *
     * Apply XOR operation for input text
     *
     * @param pText
     * @param pKey
     * @return
     */
    public static String decode(byte[] pText, byte[] pKey) {
        byte[] result = new byte[pText.length];
        for (int i = 0; i < pText.length; i++) {
            result[i] = (byte)(pText[i] ^ pKey[i % pKey.length]);
        }
        return new String(result);
    }

    /**
     * Maps an item type to its group: APPLICATION to APPLICATIONS, PHOTO, MUSIC and VIDEOS to
     * MEDIA, and CONTACTS, CALL, SMS and SETTINGS to DATA; any other type gives null.
     */
    public static ItemTypes getGroupByType(ItemTypes type) {
        ItemTypes result = null;
        if(type.equals(ItemTypes.APPLICATION)) {
            result = ItemTypes.APPLICATIONS;
        } else if (type.equals(ItemTypes.PHOTO) || type.equals(ItemTypes.MUSIC) || type.equals(ItemTypes.VIDEOS)) {
            result = ItemTypes.MEDIA;
        } else if (type.equals(ItemTypes.CONTACTS) || type.equals(ItemTypes.CALL) || type.equals(ItemTypes.SMS) || type.equals(ItemTypes.SETTINGS)) {
            result = ItemTypes.DATA;
        }
        return result;
    }

    public static boolean hasKitKat() {
        // KITKAT is API level 19, so this is true on that release and later.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * True if the item is of type SMS or any descendant at any depth is, checked depth-first and
     * stopping at the first match.
     */
    public static boolean isItemContainsSms(Item item) {
        boolean result = false;
        if(item.getType() != null && item.getType().equals(ItemTypes.SMS)) {
            result = true;
        } else if(item.getChildren() != null && !item.getChildren().isEmpty()) {
            for(Item child : item.getChildren()) {
                if(isItemContainsSms(child)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
