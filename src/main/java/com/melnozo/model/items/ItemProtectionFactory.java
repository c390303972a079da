/*
 * Chooses the protection that handles a given item.
 */
package com.melnozo.model.items;

public interface ItemProtectionFactory {
	ItemProtection createItemProtection(Item item);
}
