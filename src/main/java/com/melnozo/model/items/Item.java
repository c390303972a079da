/*
 * Base node of the item tree. Leaves return null children, and add and remove throw unless a
 * subclass overrides them. Each item keeps its own progress observers and a cancel flag.
 */
package com.melnozo.model.items;

import android.graphics.drawable.Drawable;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Transient;

public abstract class Item implements ProgressObservable, Cancelable {

    /**
     * A set, so adding the same observer twice notifies it only once.
     */
    @Transient
    protected Set<ProgressObserver> progressObservers = new HashSet<>();

    /**
     * A second item that shares this item's cancellation, set when a provided tree replaces this
     * item during protection.
     */
    @Transient
    private Item cancelCell;

    @Transient
    private boolean cancel;

    public abstract ItemTypes getType();

    public abstract String getName();

    public abstract Drawable getIcon();

    public void add(Item item) {
        throw new RuntimeException("error.method.not.implemented");
    }

    public void remove(Item item) {
        throw new RuntimeException("error.method.not.implemented");
    }

    public List<Item> getChildren() {
        return null;
    }

    public Date getLastBackupTime() {
        return null;
    }

    public Date getNextBackupTime() {
        return null;
    }

    public String getError() {
        return null;
    }

    public void setLastBackupTime(Date time) {
    }

    public void setNextBackupTime(Date time) {
    }

    public void setError(String error) {
    }

    @Override
    public void addProgressObserver(ProgressObserver o) {
        progressObservers.add(o);
    }

    @Override
    public void removeProgressObserver(ProgressObserver o) {
        progressObservers.remove(o);
    }

    @Override
    public Set<ProgressObserver> getProgressObservers() {
        return progressObservers;
    }

    /**
     * Reports this item as the source, so observers copied onto another item see that item
     * instead.
     */
    @Override
    public void notifyProgressObservers(int percent) {
        for (ProgressObserver o : progressObservers) {
            o.progress(this, percent);
        }
    }

    /**
     * Sets the flag on this item, recursively on every child, and on the cancel cell, so one call
     * reaches the whole provided tree.
     */
    public void cancel(boolean cancel) {
        this.cancel = cancel;
        List<Item> children = this.getChildren();
        if (children != null && !children.isEmpty()) {
            for (Item item : children) {
                item.cancel(cancel);
            }
        }
        if (cancelCell != null) {
            cancelCell.cancel(cancel);
        }
    }

    public void setCancelCell(Item c) {
        cancelCell = c;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

}
