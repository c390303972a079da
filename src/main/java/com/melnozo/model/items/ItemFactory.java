/*
 * Creates an empty item for a given item type.
 */
package com.melnozo.model.items;

public interface ItemFactory {

	public Item createItem(ItemTypes type);

}
