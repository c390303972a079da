/*
 * Backs up and restores system settings and the wallpaper. protect serializes the settings list to
 * a temporary XML file in the external cache. It stores that file in an archive in the storage
 * folder only when the archive lacks it or its bytes differ, then saves the wallpaper as a PNG
 * beside it. restore finds the settings folder, reads the XML from the archive, applies it through
 * SettingsService, restores the wallpaper and broadcasts a restored action. Both methods fail with
 * RuntimeExceptions that carry message keys.
 */
package com.melnozo.model.items.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.melnozo.model.items.AbstractItemProtection;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.services.SettingsService;
import com.melnozo.model.storage.Archive;
import com.melnozo.model.storage.BinaryFilesCompare;
import com.melnozo.model.storage.DropBoxFile;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.FileInArchive;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.Utilities;

import java.io.IOException;
import java.io.OutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SettingsProtection extends AbstractItemProtection {

    public static final String TAG = "MLOG: " + SettingsProtection.class.getSimpleName();

    /**
     * Action of the broadcast sent at the end of every restore that gets past reading the
     * settings.
     */
    private static String SETTINGS_RESTORED = "com.melnozo.items.settings.RESTORED";

    @Override
    public void protect(Item item, File storageFolder, StorageSettings storageSettings) throws CancelProtectException {
        // Both inputs are required, and the exception message is a key, not display text.
        if(storageFolder == null){
            throw new RuntimeException("error.file.not.found");
        }

        if(storageSettings.getContext() == null){
            throw new RuntimeException("error.context.not.found");
        }

        Log.d(TAG, "SettingsProtection.protect " + storageFolder.getPath());

        SettingsService settingsService = new SettingsService(storageSettings.getContext());
        // The temporary XML lives in the external cache and is named from the SETTINGS type; the
        // finally block below deletes it whether or not archiving works.
        String dataPath = storageSettings.getContext().getExternalCacheDir() + "/" + ItemTypes.SETTINGS.toString() + ".xml";
        LocalFile tmpFile = new LocalFile(dataPath);

        if(!storageFolder.exists()){
            storageFolder.createDirectory();
        }

        SettingsList settingsList = settingsService.getSystemSettingsList(item);
        // When the service returns null or an empty list, nothing is written, not even the
        // wallpaper, but the cancel check still runs.
        if (settingsList != null && settingsList.getSystemSettings().size() > 0) {
            Archive archive = new Archive(storageFolder.createFile(storageFolder.getPath() + "/" + ItemTypes.SETTINGS.toString()));
            try {
                Persister persister = new Persister();
                // try-with-resources closes the stream before the file is read back for the
                // archive and the comparison.
                try (OutputStream os = tmpFile.getWriteStream()) {
                    persister.write(settingsList, os);
                } catch (Exception e) {
                    throw new RuntimeException("error.file.serialize.failed", e);
                }

                FileInArchive fileInArchive = new FileInArchive(archive, tmpFile, ItemTypes.SETTINGS, ".xml");
                // The archived XML is rewritten only when it is missing or its bytes differ from
                // the new file, so an unchanged backup is left as it is.
                if (!fileInArchive.exists()) {
                    fileInArchive.createFile();
                } else {
                    BinaryFilesCompare fc = new BinaryFilesCompare();
                    try {
                        boolean filesEquals = fc.compareExactly(fileInArchive.getInputStream(), tmpFile.getReadStream());
                        if (!filesEquals) {
                            fileInArchive.createFile();
                        }
                    }catch(IOException e){
                        throw new RuntimeException("error.file.not.found", e);
                    }
                }
            } finally {
                tmpFile.delete();
                // Closing the archive here also covers the serialize and compare failures.
                archive.close();
            }

            Bitmap wallpaper = settingsService.getWallpaper();
            if(wallpaper != null) {
                File wallpaperFile = storageFolder.createFile(storageFolder.getPath() + "/wallpaper");
                try {
                    OutputStream out = wallpaperFile.getWriteStream();
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    Utilities.checkFileComplete(wallpaperFile, false);
                }catch (IOException e){
                    Log.e(TAG, "Error backup wallpaper. " + Log.getStackTraceString(e));
                }
            }
        }

        // Cancellation is checked only after all writing is done, so a cancelled run may still
        // have updated the archive and the wallpaper.
        if(item.isCancel()){
            throw new CancelProtectException();
        }
    }

    @Override
    public void restore(Item item, File storageFile, StorageSettings storageSettings) {
        if(storageFile == null){
            throw new RuntimeException("error.file.not.found");
        }

        if(storageSettings.getContext() == null){
            throw new RuntimeException("error.context.not.found");
        }

        Log.d(TAG, "SettingsProtection.restore " + storageFile.getPath());

        Serializer serializer = new Persister();
        SettingsList settingsList = new SettingsList();

        // Finds the settings folder inside the chosen backup; the base class's getStorageFile
        // gives the archive inside it.
        File storageFolder = Utilities.search(ItemTypes.SETTINGS, storageFile);
        Archive archive = new Archive(getStorageFile(storageFolder, ItemTypes.SETTINGS));
        // No local source file is given, because this handle is only read from.
        FileInArchive fileInArchive = new FileInArchive(archive, null, item.getType(), ".xml");
        try {
            // Fills the existing settingsList in place. Any read failure becomes a deserialize
            // error, and nothing is applied.
            serializer.read(settingsList, fileInArchive.getInputStream());
        } catch (Exception e) {
            throw new RuntimeException("error.file.deserialize.failed", e);
        } finally {
            archive.close();
        }

        SettingsService settingsService = new SettingsService(storageSettings.getContext());
        // Settings are applied before the wallpaper, so a wallpaper failure below never blocks
        // them.
        settingsService.updateSettingsList(settingsList, item);

        try {
            // Read from the storage of the backup, which may be Dropbox as well as a local folder.
            String wallpaperPath = storageFile.getPath() + "/" + ItemTypes.SETTINGS.toString() + "/wallpaper";
            File wallpaper = storageFile instanceof DropBoxFile
                    ? new DropBoxFile(wallpaperPath, ((DropBoxFile) storageFile).getDbxFileSystem())
                    : new LocalFile(wallpaperPath);
            settingsService.setWallpaper(wallpaper);
        }catch (Exception e){
            Log.e(TAG, "Error during wallpaper restoring.\n" + Log.getStackTraceString(e));
        }

        Intent intent = new Intent(SETTINGS_RESTORED);
        storageSettings.getContext().sendBroadcast(intent);
    }

}
