/*
 * Contract for items that report integer progress to a registered set of ProgressObserver
 * instances.
 */
package com.melnozo.model.items;

import java.util.Set;

public interface ProgressObservable {
    
	void notifyProgressObservers(int progress);
	
	void addProgressObserver(ProgressObserver observer);
	
	void removeProgressObserver(ProgressObserver observer);
	
	Set<ProgressObserver> getProgressObservers();
}
