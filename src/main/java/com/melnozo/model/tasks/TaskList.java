package com.melnozo.model.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The persisted task list of PersistentTaskManager, with the time it was last stored.
 */
public class TaskList {
    private List<Task> data = new ArrayList<>();
    private long lastCheck;

    public List<Task> getData() {
        return data;
    }

    public void setData(List<Task> data) {
        this.data = data;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {
        this.lastCheck = lastCheck;
    }
}
