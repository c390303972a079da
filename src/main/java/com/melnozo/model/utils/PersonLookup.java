/*
 * Resolves a phone number or other message address to a contact name and number through the
 * contacts phone-lookup filter, falling back to the address itself.
 */
package com.melnozo.model.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Finds the contact behind a message address.
 */
public class PersonLookup {

    private ContentResolver cr;

    public PersonLookup(ContentResolver cr) {
        this.cr = cr;
    }

    /**
     * Never null: an unknown address gives a Person with no name and the address as its phone.
     */
    public Person lookupPerson(String address) {
        Person person = new Person(null, address);
        // A null or empty address skips the query and returns the fallback Person with a null
        // name.
        if (address == null || address.isEmpty()) {
            return person;
        }
        // The address is URI-encoded before it is appended, so characters such as + or spaces stay
        // inside one path segment.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first match is used, and its stored number may be formatted differently
                // from the address passed in. An empty cursor keeps the fallback.
                person = new Person(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        }
        return person;
    }

    public static class Person {
        private String name;
        private String phone;

        Person(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }
}
