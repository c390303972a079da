/*
 * Builds the overall data item with contacts, messages, calls and settings as its four children,
 * in that order.
 */
package com.melnozo.model.items.data;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;
import com.melnozo.model.items.calls.CallsProvider;
import com.melnozo.model.items.contacts.ContactProvider;
import com.melnozo.model.items.settings.SettingsProvider;
import com.melnozo.model.items.sms.MessagesProvider;

public class DataProvider implements ItemProvider {

    @Override
    public Item getItem() {
        Data data = new Data();

        ContactProvider contactProvider = new ContactProvider();
        Item item = contactProvider.getItem();
        data.add(item);

        // Each child gets the Data as observer so that its progress is folded into the total; Data
        // divides by the child count, here four, so each finished child adds 25.
        item.addProgressObserver(data);


        MessagesProvider messagesProvider = new MessagesProvider();
        item = messagesProvider.getItem();
        data.add(item);
        item.addProgressObserver(data);

        CallsProvider callsProvider = new CallsProvider();
        item = callsProvider.getItem();
        data.add(item);
        item.addProgressObserver(data);

        SettingsProvider settingsProvider = new SettingsProvider();
        item = settingsProvider.getItem();
        data.add(item);
        item.addProgressObserver(data);
        return data;
    }
}
