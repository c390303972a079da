/*
 * Callback contract for restore start and end events and for progress values from a
 * ProgressObservable.
 */
package com.melnozo.model.items;

public interface ProgressObserver {
	
	void beforeRestoreStart(Item item);
	
	void afterRestoreEnd(Item item);
	
    void progress(ProgressObservable progressSource, int progress);
    
    void resetProgress();
}
