/*
 * Backs up contacts by writing them as XML, plus an images folder, into a temporary cache folder
 * and zipping that folder into an archive under the destination. Restore unzips the archive back
 * into the same folder. Both paths go through the shared ContactService instance, whose content
 * resolver is set before each use. Restore parses the XML first, and only then deletes all device
 * contacts and writes the parsed ones back with their images.
 */
package com.melnozo.model.items.contacts;

import android.util.Log;

import com.melnozo.model.items.AbstractItemProtection;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.services.ContactService;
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

public class ContactProtection extends AbstractItemProtection {
    public final static String TAG = "MLOG: " + ContactProtection.class.getSimpleName();

    public ContactProtection() {
        super();

    }

    @Override
    public void protect(Item item, File destinationStorage, StorageSettings settings) throws CancelProtectException {
        if (destinationStorage == null) throw new RuntimeException("error.file.not.found");
        if (settings.getContext() == null) throw new RuntimeException("error.context.not.found");


        // The singleton gets the resolver before any read; restore sets it again, so neither entry
        // point depends on the other having run.
        ContactService.getInstance().setCr(settings.getContext().getContentResolver());

        File tmpDataFolder = getTmpDataFolder(settings);

        // The XML and the images share one temporary folder, which is zipped whole below, so both
        // land in the same archive.
        LocalFile xml = new LocalFile(tmpDataFolder.getPath() + "/" + ItemTypes.CONTACTS.toString() + ".xml");

        LocalFile contactsImagesDir = new LocalFile(tmpDataFolder.getPath() + "/" + "images");


        if (!destinationStorage.exists()) {
            destinationStorage.createDirectory();
        }

        try {
            ContactList list = ContactService.getInstance().getContactList(contactsImagesDir, item, item);

            // A null or empty result writes no archive, though the cancel check below still runs.
            if (list != null && list.getContacts() != null && list.getContacts().size() > 0) {
                String archivePath = destinationStorage.getPath() + "/" + ItemTypes.CONTACTS.toString();

                // The archive file is created first, then the XML is written and the folder is
                // zipped into it, and the result is passed to checkFileComplete.
                File dst = destinationStorage.createFile(archivePath);
                saveContacts(list, xml);

                Utilities.zipDirectory(tmpDataFolder, dst);

                Utilities.checkFileComplete(dst,true);
            }
        } catch (IOException e) {
            Log.d(TAG, "Error during zip contact data " + Log.getStackTraceString(e));
            throw new RuntimeException("error.file.archive.create.failed", e);
        }

        // Cancellation is checked only once all writing is done.
        if (item.isCancel()) throw new CancelProtectException();

    }

    @Override
    public void restore(Item item, File storage, StorageSettings settings) {
        if (storage == null) throw new RuntimeException("error.file.not.found");
        if (settings.getContext() == null) throw new RuntimeException("error.context.not.found");

        // This is the same temporary folder as in protect, so the unzipped layout matches what was
        // zipped: the XML at the top and the images in its images subfolder.
        File tmpDataFolder = getTmpDataFolder(settings);
        Serializer serializer = new Persister();
        ContactList contactList = new ContactList();

        File contactData = Utilities.search(ItemTypes.CONTACTS, storage);
        // The stored archive is copied to a local cache file named by the current time in
        // milliseconds and unzipped from there; the copy is deleted whether or not that works.
        File zipContactData = new LocalFile(settings.getContext().getExternalCacheDir() + "/" + System.currentTimeMillis());
        // Copy, unzip and parse share one handler, so a failure in any of them becomes a
        // deserialize error and stops before any contacts are deleted.
        try {
            Utilities.copyFile(getStorageFile(contactData, ItemTypes.CONTACTS), zipContactData);

            Utilities.unzip(zipContactData, tmpDataFolder);

            File xml = tmpDataFolder.createFile(tmpDataFolder.getPath() + "/" + ItemTypes.CONTACTS.toString() + ".xml");

            try (InputStream is = xml.getReadStream()) {
                serializer.read(contactList, is);
            }
        } catch (Exception e) {
            throw new RuntimeException("error.file.deserialize.failed", e);
        } finally {
            zipContactData.delete();
        }

        LocalFile contactImagesFolder = new LocalFile(tmpDataFolder.getPath() + "/images");

        ContactService.getInstance().setCr(settings.getContext().getContentResolver());

        // Deleting only after parsing has succeeded keeps the device contacts intact when the
        // backup cannot be read.
        ContactService.getInstance().deleteAllContacts();

        ContactService.getInstance().setContactList(contactList, settings.getContext(), contactImagesFolder, item);
    }

    private String getArchivePath(File destinationStorage) {
        return destinationStorage.getPath() + (destinationStorage.getPath().endsWith("/") ? "" : "/") + ItemTypes.CONTACTS.toString();
    }

    /**
     * The stream is closed by try-with-resources, and any write or serializer failure is rethrown
     * as a serialize error.
     */
    private void saveContacts(ContactList list, File xml) {
        Persister persister = new Persister();
        try (OutputStream os = xml.getWriteStream()) {
            persister.write(list, os);
        } catch (Exception e) {
            throw new RuntimeException("error.file.serialize.failed", e);
        }

    }

    /**
     * Shared by protect and restore, this is one fixed folder under the external cache, named by
     * the CONTACTS type.
     */
    private File getTmpDataFolder(StorageSettings settings) {
        return new LocalFile(settings.getContext().getExternalCacheDir() + "/" + ItemTypes.CONTACTS.toString());
    }
}
