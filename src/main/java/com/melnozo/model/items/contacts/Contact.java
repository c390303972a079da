/*
 * Serves two roles. As a ConcreteItem it is the Contacts entry in the backup item list, and as
 * plain data it is one contact record with a display name, phone and e-mail lists and a photo file
 * name. The lists start empty and are returned live, so ContactService fills them by adding to
 * getPhones and getEmails; there are no list setters. Phone and Email pair a string with an
 * integer type code, and their no-argument constructors leave them null and zero.
 */
package com.melnozo.model.items.contacts;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.ConcreteItem;
import com.melnozo.model.items.ItemTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts backup item, and one contact record of a ContactList: its name, phone numbers,
 * e-mail addresses and the file name of its photo in the images folder.
 */
public class Contact extends ConcreteItem {

    private String displayName;
    private List<Phone> phones = new ArrayList<>();
    private List<Email> emails = new ArrayList<>();
    /**
     * Only a file name such as "42", the contact id, which ContactService resolves against the
     * contacts folder; null means no photo was saved.
     */
    private String photo;

    @Override
    public ItemTypes getType() {
        return ItemTypes.CONTACTS;
    }

    @Override
    public String getName() {
        // A label key, not the contact's name, which is getDisplayName.
        return "label.item.type." + ItemTypes.CONTACTS.toString();
    }

    @Override
    public Drawable getIcon() {
        // This item type has no icon, so callers always get null.
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public static class Phone {
        private String number;
        /**
         * The integer type code that ContactService reads from the provider's DATA2 column and
         * writes back there on restore.
         */
        private int type;

        public Phone() {
        }

        public Phone(String number, int type) {
            this.number = number;
            this.type = type;
        }

        public String getNumber() {
            return number;
        }

        public int getType() {
            return type;
        }
    }

    public static class Email {
        private String address;
        private int type;

        public Email() {
        }

        public Email(String address, int type) {
            this.address = address;
            this.type = type;
        }

        public String getAddress() {
            return address;
        }

        public int getType() {
            return type;
        }
    }
}
