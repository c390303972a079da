/*
 * Lets long-running protection work poll whether cancellation was requested.
 */
package com.melnozo.model.items;

public interface Cancelable {

	public boolean isCancel();
		
}
