/*
 * Groups child items into one backup item and turns their separate progress reports into one
 * overall percentage for its own observers. Each child reports 0 to 100. The share of finished
 * children is kept in progressSummary, and the running child's scaled progress is added to it.
 * Restore start and end events are passed on to its observers.
 */
package com.melnozo.model.items.data;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.ProgressObserver;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Transient;

public class Data extends Item implements ProgressObserver {
    private List<Item> items;
    @Transient
    private int progressSummary = 0;

    public Data() {
        super();
        items = new ArrayList<>();
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.DATA;
    }

    @Override
    public String getName() {
        return "label.item.type." + ItemTypes.DATA.toString();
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
    public void progress(ProgressObservable observable, int progress) {
        int count = items.size();
        // Each child counts for 1/count of the whole, so at least one child is needed. With 4
        // children, 50 gives 12 and 100 gives 25; the second child's 100 then gives 50.
        int currentProgress = progress / count;
        int progressNow = progressSummary + currentProgress;
        // Integer division can stop at 99 after the last child, e.g. 3 children give 33+33+33, so
        // 99 is raised to 100 once a child has finished.
        if (progressNow == 99 && progress == 100) progressNow++;
        notifyProgressObservers(progressNow);
        if (progress == 100) {
            progressSummary = progressNow;
        }
    }

    @Override
    public void resetProgress() {
        // Must run before a new pass, or the total starts from the last run's sum.
        progressSummary = 0;
    }

    @Override
    public void beforeRestoreStart(Item item) {
        for (ProgressObserver po : progressObservers) {
            po.beforeRestoreStart(item);
        }
    }

    @Override
    public void afterRestoreEnd(Item item) {
        for (ProgressObserver po : progressObservers) {
            po.afterRestoreEnd(item);
        }
    }
}
