package com.melnozo.application.adapters;

import com.melnozo.model.items.Item;

/**
 * One row of ApplicationAdapter: the item with its selection and whether it can be changed.
 */
public class ItemHolder {

    private Item item;
    private boolean selected;
    private boolean enabled = true;

    public ItemHolder(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
