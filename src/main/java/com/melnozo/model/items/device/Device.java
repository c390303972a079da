/*
 * Holds the top-level items in a list kept sorted by ItemComparator, and sums the progress reports
 * it receives from them into one 0–100 figure for its own observers. Each child counts for an
 * equal share of that figure. A child's report is ignored once it has reached 100, until
 * resetProgress clears this state and resets the children too. Restore start and end events are
 * passed on to this item's own observers unchanged.
 */
package com.melnozo.model.items.device;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.ProgressObserver;
import com.melnozo.model.utils.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Transient;

public class Device extends Item implements ProgressObserver {

	private List<Item> items = new ArrayList<Item>();
	
	@Transient
	private int progressSummary = 0;
	
	@Transient
	private Set<ProgressObservable> progressComplete = new HashSet<ProgressObservable>();
	
	@Override
	public ItemTypes getType() {
		return ItemTypes.DEVICE;
	}

	@Override
	public String getName() {
		return "label.item.type." + ItemTypes.DEVICE.toString();
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public void add(Item item) {
		// The whole list is re-sorted on every add, so the order of getChildren never depends on
		// insertion order.
		items.add(item);
		Collections.sort(items, new ItemComparator());
	}

	@Override
	public void remove(Item item) {
		items.remove(item);
	}

	@Override
	public List<Item> getChildren() {
		return items;
	}
	
	/**
	 * Requires at least one child, since the share divides by items.size(). With three children,
	 * child A finishing gives 33 and child B at 50 gives 33 + 16 = 49. If B then finishes, the
	 * summary becomes 66, and C finishing takes 100 - 66 = 34.
	 */
	@Override
	public void progress(ProgressObservable progressSource, int progress) {
		// Reports from a source that already reached 100 are dropped, so a repeated 100 cannot add
		// its share twice.
		if (!progressComplete.contains(progressSource)) {
			// The last child to finish takes what is left, so the total ends at 100 whatever the
			// rounding of the other shares.
			int share = progress == 100 && progressComplete.size() + 1 == items.size()
					? 100 - progressSummary : progress / items.size();
			notifyProgressObservers(progressSummary + share);		
			// Only a completed child moves the running summary; intermediate reports are sent out
			// but not kept.
			if (progress == 100) {
				progressComplete.add(progressSource);
				progressSummary = progressSummary + share;
			}
		}
	}
	
	@Override
	public void resetProgress() {
		progressSummary = 0;
		progressComplete.clear();
		// Children that are observers clear their own running sums, so a new run starts from zero
		// at every level.
		for (Item child : getChildren()) {
			if (child instanceof ProgressObserver) {
				((ProgressObserver) child).resetProgress();
			}
		}
	}

	@Override
	public void beforeRestoreStart(Item restoreSource) {
		Iterator<ProgressObserver> iterator = progressObservers.iterator();
		while (iterator.hasNext()) {
			iterator.next().beforeRestoreStart(restoreSource);
		}
	}

	@Override
	public void afterRestoreEnd(Item restoreSource) {
		Iterator<ProgressObserver> iterator = progressObservers.iterator();
		while (iterator.hasNext()) {
			iterator.next().afterRestoreEnd(restoreSource);
		}
	}
}
