/*
 * Shared trigger whose flag is set when the contacts URI, or any URI beneath it, reports a change
 * after init.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.provider.ContactsContract;

public class ContactsChangesTrigger extends AbstractChangesTrigger {
    private static ContactsChangesTrigger instance = new ContactsChangesTrigger();

    public static ContactsChangesTrigger getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context, ContactsContract.Contacts.CONTENT_URI);
    }
}
