package com.melnozo.model.tasks;

import com.melnozo.model.items.Item;

/**
 * A task holds one item, for backup or restore.
 * 
 */
public interface ItemHolding
{
	/**
	 * Gives back the item of the task
	 * 
	 * @return
	 * 		the item
	 */
	Item getItem();
}
