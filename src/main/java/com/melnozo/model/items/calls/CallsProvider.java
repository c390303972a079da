/*
 * Supplies a fresh call-log item each time getItem is called.
 */
package com.melnozo.model.items.calls;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class CallsProvider implements ItemProvider {
    @Override
    public Item getItem() {
        return new Calls();
    }
}
