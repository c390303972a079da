/*
 * Holds a task together with its row's selection flag and last known progress, so a list can keep
 * UI state beside each task.
 */
package com.melnozo.application.adapters;

import com.melnozo.model.tasks.AbstractTask;
import com.melnozo.model.tasks.Task;

public class TaskHolder {

    private Task task;
    private boolean selected;
    private int progress = 0;

    public TaskHolder(Task task) {
        this.task = task;
        if (task instanceof AbstractTask) {
            this.progress = ((AbstractTask) task).getLastProgress();
        }
    }

    /**
     * Unlike the one-argument constructor, this leaves progress at 0 even for an AbstractTask.
     */
    public TaskHolder(Task task, boolean selected) {
        this.task = task;
        this.selected = selected;
    }

    public Task getTask() {
        return task;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
