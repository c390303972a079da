/*
 * Contract for moving contacts between the device and a storage File. Reading reports progress and
 * can be cancelled through Cancelable, which is signalled by CancelProtectException. Writing
 * reports progress, and deleting all contacts returns a boolean result.
 */
package com.melnozo.model.services;

import android.content.Context;

import com.melnozo.model.items.Cancelable;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.contacts.ContactList;
import com.melnozo.model.storage.File;
import com.melnozo.model.tasks.CancelProtectException;

public interface IContactService {

    ContactList getContactList(File contactsFile,
                               ProgressObservable progressObservable,
                               Cancelable cancelable) throws CancelProtectException;

    void setContactList(ContactList contactList,
                        Context context,
                        File contactsFile,
                        ProgressObservable progressObservable);

    boolean deleteAllContacts();
}
