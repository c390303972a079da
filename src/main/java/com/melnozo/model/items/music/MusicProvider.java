package com.melnozo.model.items.music;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class MusicProvider implements ItemProvider {

    @Override
    public Item getItem() {
        // Each call returns a new Music with no backup times or error set.
        return new Music();
    }

}
