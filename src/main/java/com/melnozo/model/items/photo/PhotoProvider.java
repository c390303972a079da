package com.melnozo.model.items.photo;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class PhotoProvider implements ItemProvider {

    @Override
    public Item getItem() {
        // Each call returns a new Photo with no backup times or error set.
        return new Photo();
    }

}
