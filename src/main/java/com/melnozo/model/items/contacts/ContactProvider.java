/*
 * Supplies a fresh Contact item on each getItem call.
 */
package com.melnozo.model.items.contacts;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class ContactProvider implements ItemProvider {


    @Override
    public Item getItem() {
        return new Contact();
    }
}
