/*
 * Backs up and restores device contacts through a ContentResolver that must be given with setCr
 * before any other call. getContactList walks the contacts in id order. For each one, readData
 * pulls its phones, e-mails and photo from the Data table and saves the photo bytes as a file in
 * the given folder. setContactList inserts each saved contact as a new raw contact with its name,
 * phones, e-mails and the photo read back from that folder. Both methods report progress as an
 * integer percentage per contact. deleteAllContacts issues one delete over all raw contacts.
 */
package com.melnozo.model.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.melnozo.model.items.Cancelable;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.contacts.Contact;
import com.melnozo.model.items.contacts.ContactList;
import com.melnozo.model.storage.Archive;
import com.melnozo.model.storage.File;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.Errors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the device's contacts. Photos travel as files named after the contact id in
 * the images folder.
 */
public class ContactService implements IContactService {

    public static final String TAG = "MLOG: " + ContactService.class.getSimpleName();

    /**
     * Eagerly created shared instance; cr is null until setCr runs.
     */
    private static ContactService instance = new ContactService();

    private ContentResolver cr;

    public static ContactService getInstance() {
        return instance;
    }

    public void setCr(ContentResolver cr) {
        this.cr = cr;
    }

    @Override
    public ContactList getContactList(File contactsFile, ProgressObservable progressObservable, Cancelable cancelable) throws CancelProtectException {
        ContactList list = new ContactList();
        // Creates the images folder first so that readData can write photo files into it.
        if (!contactsFile.exists()) {
            contactsFile.createDirectory();
        }
        // Columns 0 and 1 are read by index below, so the projection order matters; ordering by id
        // ascending fixes the order of contacts in the list.
        Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts._ID + " asc");
        // A null cursor gives an empty list, and no progress is reported.
        if (contacts == null) {
            return list;
        }
        try {
            int count = contacts.getCount();
            int counter = 1;
            while (contacts.moveToNext()) {
                // Checked before each contact. Throwing here runs the finally that closes the
                // cursor and discards the partial list.
                if (cancelable.isCancel()) {
                    throw new CancelProtectException();
                }
                long id = contacts.getLong(0);
                Contact contact = new Contact();
                contact.setDisplayName(contacts.getString(1));
                readData(id, contact, contactsFile);
                list.addContact(contact);
                // Integer percent of contacts done. With 3 contacts the counter 1, 2, 3 gives 33,
                // 66 and 100. count cannot be zero here, because the loop body runs only when a
                // row exists.
                progressObservable.notifyProgressObservers(counter++ * 100 / count);
            }
        } finally {
            contacts.close();
        }
        return list;
    }

    private void readData(long contactId, Contact contact, File images) {
        // One query per contact for all of its Data rows. For phone and e-mail rows, DATA1 holds
        // the number or address and DATA2 the type code; the photo column is read only for photo
        // rows.
        Cursor data = cr.query(Data.CONTENT_URI,
                new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Photo.PHOTO},
                Data.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
        if (data == null) {
            return;
        }
        try {
            while (data.moveToNext()) {
                String mimeType = data.getString(0);
                if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getPhones().add(new Contact.Phone(data.getString(1), data.getInt(2)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getEmails().add(new Contact.Email(data.getString(1), data.getInt(2)));
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType) && data.getBlob(3) != null) {
                    String name = String.valueOf(contactId);
                    // The file is named after the contact id; for contact 42 it is images/42, and
                    // only "42" is stored in the contact.
                    writePhoto(images.createFile(images.getPath() + "/" + name), data.getBlob(3));
                    contact.setPhoto(name);
                }
            }
        } finally {
            data.close();
        }
    }

    private void writePhoto(File file, byte[] photo) {
        try {
            OutputStream out = file.getWriteStream();
            out.write(photo);
            out.close();
        } catch (IOException e) {
            // A write failure becomes an unchecked exception carrying the file-create error code,
            // which ends the whole backup loop.
            throw new RuntimeException(Errors.ERROR_FILE_CREATE_FAILED, e);
        }
    }

    @Override
    public void setContactList(ContactList contactList, Context context, File contactsFile, ProgressObservable progressObservable) {
        // Progress uses the same integer percent as getContactList; an empty list never enters the
        // loop, so there is no division by zero.
        int count = contactList.getContacts().size();
        int counter = 1;
        for (Contact contact : contactList.getContacts()) {
            ContentValues values = new ContentValues();
            // A null account type and name make a local raw contact that is not tied to any sync
            // account.
            values.putNull(RawContacts.ACCOUNT_TYPE);
            values.putNull(RawContacts.ACCOUNT_NAME);
            Uri rawContact = cr.insert(RawContacts.CONTENT_URI, values);
            // A failed insert stops the restore with the update error code; contacts inserted
            // before it remain.
            if (rawContact == null) {
                throw new RuntimeException(Errors.ERROR_CONTACT_UPDATE_FAILED);
            }
            // The new raw contact's id is the last path segment of the returned URI, and every
            // Data row below is linked to it.
            long rawId = ContentUris.parseId(rawContact);
            // The name goes in as a structured-name row; a null type leaves DATA2 unset.
            insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, contact.getDisplayName(), null);
            for (Contact.Phone phone : contact.getPhones()) {
                insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone.getNumber(), phone.getType());
            }
            for (Contact.Email email : contact.getEmails()) {
                insertData(rawId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email.getAddress(), email.getType());
            }
            if (contact.getPhoto() != null) {
                ContentValues photo = new ContentValues();
                photo.put(Data.RAW_CONTACT_ID, rawId);
                photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                // Reads the photo file named in the contact from the contacts folder; a read
                // failure surfaces from readPhoto as ERROR_FILE_NOT_FOUND and stops the restore.
                photo.put(Photo.PHOTO, readPhoto(contactsFile.createFile(contactsFile.getPath() + "/" + contact.getPhoto())));
                cr.insert(Data.CONTENT_URI, photo);
            }
            progressObservable.notifyProgressObservers(counter++ * 100 / count);
        }
    }

    /**
     * Inserts one Data row for the raw contact. The value goes into the given column, and a
     * non-null type goes into DATA2, where phone and e-mail rows keep their type code.
     */
    private void insertData(long rawId, String mimeType, String column, String value, Integer type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(column, value);
        if (type != null) {
            values.put(Data.DATA2, type);
        }
        cr.insert(Data.CONTENT_URI, values);
    }

    private byte[] readPhoto(File file) {
        try {
            InputStream in = file.getReadStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the file into memory in chunks of the archive buffer size, because the
            // provider takes the photo as one byte array.
            byte[] buffer = new byte[Archive.DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(Errors.ERROR_FILE_NOT_FOUND, e);
        }
    }

    @Override
    public boolean deleteAllContacts() {
        // The caller-is-sync-adapter flag makes the provider remove rows outright rather than only
        // mark them deleted. With no selection given, every raw contact matches.
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        try {
            cr.delete(uri, null, null);
            // Returns true whenever the delete does not throw; failures are logged and rethrown,
            // never reported as false.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error during delete contacts:\n" + Log.getStackTraceString(e));
            throw new RuntimeException(Errors.ERROR_CONTACT_DELETE_FAILED, e);
        }
    }
}
