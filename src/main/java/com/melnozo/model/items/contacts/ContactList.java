/*
 * Wraps the contacts for Simple XML; @Root with @Default makes the data field serialized without
 * per-field annotations.
 */
package com.melnozo.model.items.contacts;

import java.util.ArrayList;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Root;

@Root
@Default
public class ContactList {
    private ArrayList<Contact> data = new ArrayList<>();

    public ArrayList<Contact> getContacts() {
        return data;
    }

    /**
     * Replaces the list reference as given, including null.
     */
    public void setContacts(ArrayList<Contact> data) {
        this.data = data;
    }

    public void addContact(Contact contact) {
        this.data.add(contact);
    }
}
