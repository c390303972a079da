/*
 * Supplies a ready-built item tree, such as the full DATA or MEDIA set.
 */
package com.melnozo.model.items;

public interface ItemProvider {

	public Item getItem();

}
