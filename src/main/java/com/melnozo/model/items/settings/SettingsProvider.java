package com.melnozo.model.items.settings;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class SettingsProvider implements ItemProvider {

    @Override
    public Item getItem() {
        // Each call returns a new Settings with no backup times or error set.
        return new Settings();
    }

}
