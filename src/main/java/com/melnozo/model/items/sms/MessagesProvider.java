package com.melnozo.model.items.sms;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class MessagesProvider implements ItemProvider {

    @Override
    public Item getItem() {
        // Each call returns a new Messages with no backup times or error set.
        return new Messages();
    }

}
