/*
 * Supplies a new Video item on every getItem call, never a shared one.
 */
package com.melnozo.model.items.video;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;

public class VideoProvider implements ItemProvider {

    @Override
    public Item getItem() {
        return new Video();
    }

}
