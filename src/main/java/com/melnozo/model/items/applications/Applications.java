/*
 * A composite item that holds application items and observes each of them. It combines their
 * progress into one percentage and passes that to its own observers.
 */
package com.melnozo.model.items.applications;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.ProgressObserver;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Transient;

public class Applications extends Item implements ProgressObserver {
	
	@Transient
	private int progressSummary = 0;
	
	private List<Item> items = new ArrayList<Item>();
	
	@Override
	public ItemTypes getType() {
		return ItemTypes.APPLICATIONS;
	}

	@Override
	public String getName() {
		return "label.item.type." + ItemTypes.APPLICATIONS.toString();		
	}	

    @Override
    public Drawable getIcon() {
        return null;
    }
	
	@Override
	public void add(Item item) {		
		items.add(item);		
	}

	@Override
	public void remove(Item item) {
		items.remove(item);
	}
	
	@Override
	public List<Item> getChildren() {
		return items;
	}

	@Override
	public void beforeRestoreStart(Item item) {
	}

	@Override
	public void afterRestoreEnd(Item item) {
	}
	
	@Override
	public void progress(ProgressObservable progressSource, int progress) {
		// Each child adds progress divided by the child count. With 6 apps, each finished child
		// adds 16, so the total after the last one would be 96. The condition forces 100 when the
		// total is 99, or when the last child reports 100, because && binds tighter than ||.
		int progressNow = progressSummary + (progress / items.size());
		// integer division can leave the total below 100, e.g. 96 for 6 apps, when the last
		// child finishes
		if (progressNow == 99 || progress == 100 && progressSource == items.get(items.size() - 1)) {
		    progressNow = 100; 
		}
		notifyProgressObservers(progressNow);
		
		// The total moves forward only when a child finishes, so intermediate reports never
		// accumulate.
		if (progress == 100) {
			progressSummary = progressNow;
		}
	}

    @Override
    public void resetProgress() {
        // Without this reset, a second run would start from the previous run's total.
        progressSummary = 0;
    }
}
