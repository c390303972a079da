package com.melnozo.model.utils;

import com.melnozo.model.items.Item;

import java.util.Comparator;

/**
 * Orders items by their type's declaration order, so Device lists Data, Media, Applications.
 */
public class ItemComparator implements Comparator<Item> {
    @Override
    public int compare(Item o1, Item o2) {
        return o1.getType().compareTo(o2.getType());
    }
}
