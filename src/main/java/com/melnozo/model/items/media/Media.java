/*
 * Groups the photo, music and video items and turns the progress they report into one figure for
 * its own observers. Each child's report is scaled to its share of 100 and added to the sum of the
 * children that have finished. With three children, three finished shares add up to 99, which is
 * raised to 100. Start and end of restore need no action here.
 */
package com.melnozo.model.items.media;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.ProgressObserver;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Transient;

public class Media extends Item implements ProgressObserver {

	private List<Item> items = new ArrayList<Item>();
	
	@Transient
	private int progressSummary = 0;
	
	@Override
	public ItemTypes getType() {
		return ItemTypes.MEDIA;
	}

	@Override
	public String getName() {
		return "label.item.type." + ItemTypes.MEDIA.toString();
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
	public void progress(ProgressObservable progressSource, int progress) {
		// Requires at least one child. With three children, the first finishing gives 33 and the
		// second at 60 gives 33 + 20 = 53.
		int progressNow = progressSummary + progress / items.size();
		if (progressNow == 99) {
			progressNow = 100;
		}
		notifyProgressObservers(progressNow);
		// Each report of 100 moves the running sum, including a repeated one from the same child.
		if (progress == 100) {
			progressSummary = progressNow;
		}
	}
	
	@Override
	public void resetProgress() {
		// Only the running sum is cleared; children keep their own state.
		progressSummary = 0;
	}

	@Override
	public void beforeRestoreStart(Item restoreSource) {}

	@Override
	public void afterRestoreEnd(Item restoreSource) {}
}
