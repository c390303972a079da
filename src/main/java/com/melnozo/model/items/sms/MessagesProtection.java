/*
 * Backs up and restores SMS and MMS messages through a temporary folder in the external cache.
 * protect has MessagesService collect the messages, with an images folder and an optional
 * DoubleProtect helper. It writes them to XML in that folder and zips the whole folder into the
 * storage folder. restore copies the archive to the cache, unzips it into the same folder and
 * reads the XML. It then deletes every message on the device and writes the backed-up ones,
 * telling progress observers before and after on KitKat and later.
 */
package com.melnozo.model.items.sms;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melnozo.model.items.AbstractItemProtection;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObserver;
import com.melnozo.model.services.DoubleProtect;
import com.melnozo.model.services.MessagesService;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MessagesProtection extends AbstractItemProtection {

    public static final String TAG = "MLOG: " + MessagesProtection.class.getSimpleName();

    @Override
    public void protect(Item item, File storageFolder, StorageSettings storageSettings) throws CancelProtectException {
        // A missing folder or context fails at once with a message key.
        if(storageFolder == null){
            throw new RuntimeException("error.file.not.found");
        }

        if(storageSettings.getContext() == null){
            throw new RuntimeException("error.context.not.found");
        }

        Log.d(TAG, "MessagesProtection.protect " + storageFolder.getPath());

        MessagesService messagesService = new MessagesService(storageSettings.getContext());

        File tmpDataFolder = getTmpDataFolder(storageSettings);
        if (!tmpDataFolder.exists()) {
            tmpDataFolder.createDirectory();
        }

        // The XML file and the images folder both sit inside the temporary folder, so zipping that
        // folder below captures both.
        LocalFile tmpFile = new LocalFile(tmpDataFolder.getPath() + "/" + ItemTypes.SMS.toString() + ".xml");
        LocalFile tmpImages = new LocalFile(tmpDataFolder.getPath() + "/images");

        if(!storageFolder.exists()){
            storageFolder.createDirectory();
        }

        DoubleProtect doubleProtect = null;
        // The helper exists only when double protection is on; otherwise null is passed to the
        // service.
        if(storageSettings.isDoubleProtect()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(storageSettings.getContext().getApplicationContext());
            doubleProtect = new DoubleProtect(prefs, storageSettings.getContext());
            doubleProtect.init(DoubleProtect.MESSAGE_FOLDER);
        }
        MessageList messageList;
        try {
            messageList = messagesService.getMessageList(tmpImages, item, doubleProtect, item);
        } finally {
            if(doubleProtect != null){
                doubleProtect.close();
            }
        }
        // The archive is written only when there is at least one message: 2 SMS and 0 MMS give 2
        // and are written, while 0 and 0 skip straight to the cancel check.
        if (messageList != null && (messageList.getSmsList().size() + messageList.getMmsList().size()) > 0) {
            File zipFile = storageFolder.createFile(storageFolder.getPath() + "/" + ItemTypes.SMS.toString());
            try {
                Persister persister = new Persister();
                try (OutputStream os = tmpFile.getWriteStream()) {
                    persister.write(messageList, os);
                } catch (Exception e) {
                    throw new RuntimeException("error.file.serialize.failed", e);
                }

                // Zips everything in the temporary folder, not just the XML file written above.
                Utilities.zipDirectory(tmpDataFolder, zipFile);
                Utilities.checkFileComplete(zipFile, true);
            }catch (IOException e) {
                Log.d(TAG, "Error during zip messages data " + Log.getStackTraceString(e));
                throw new RuntimeException("error.file.archive.create.failed", e);
            }
        }

        // Checked only after the archive is written, so a cancelled run may still leave a finished
        // archive.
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

        Log.d(TAG, "MessagesProtection.restore " + storageFile.getPath());

        Serializer serializer = new Persister();
        MessageList messages = new MessageList();

        File storageFolder = Utilities.search(ItemTypes.SMS, storageFile);
        // This is the same cache folder that protect fills, so restore unpacks into the folder
        // protect uses.
        File tmpDataFolder = getTmpDataFolder(storageSettings);
        // The archive is copied into the cache under a millisecond-timestamp name, then
        // unpacked into the shared temp folder. The copy is deleted whether or not that works.
        File tmpZip = new LocalFile(storageSettings.getContext().getExternalCacheDir() + "/" + System.currentTimeMillis());
        try {
            Utilities.copyFile(getStorageFile(storageFolder, ItemTypes.SMS), tmpZip);
            Utilities.unzip(tmpZip, tmpDataFolder);

            // The XML is read from the unpacked folder under the name that protect gave it.
            try (InputStream is = tmpDataFolder.createFile(tmpDataFolder.getPath() + "/" + ItemTypes.SMS.toString() + ".xml").getReadStream()) {
                serializer.read(messages, is);
            }
        } catch (Exception e) {
            throw new RuntimeException("error.file.deserialize.failed", e);
        } finally {
            tmpZip.delete();
        }

        LocalFile tmpImages = new LocalFile(tmpDataFolder.getPath() + "/images");

        // Example: 0 SMS and 1 MMS give true, and only then are observers told.
        boolean hasMessagesForRestore = (messages.getSmsList().size() + messages.getMmsList().size()) > 0;
        if (Utilities.hasKitKat() && hasMessagesForRestore){
            for(ProgressObserver observer : item.getProgressObservers()){
                observer.beforeRestoreStart(item);
            }
        }

        MessagesService messagesService = new MessagesService(storageSettings.getContext());
        // Every device message is deleted before the backup is written, even when the backup holds
        // none.
        messagesService.deleteAllMessages();
        messagesService.setMessageList(messages, tmpImages, item);

        if (Utilities.hasKitKat() && hasMessagesForRestore){
            for(ProgressObserver observer : item.getProgressObservers()){
                observer.afterRestoreEnd(item);
            }
        }
    }

    /**
     * Shared by protect and restore: the external cache path, a slash, then the SMS type's string
     * form.
     */
    private File getTmpDataFolder(StorageSettings storageSettings){
        return new LocalFile(storageSettings.getContext().getExternalCacheDir() + "/" + ItemTypes.SMS.toString());
    }

}
