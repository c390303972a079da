/*
 * Set of states a task's status can take, in declared order.
 */
package com.melnozo.model.tasks;

public enum TaskStatuses {
    INIT,
    WAITING,
    RUNNING,
    SUCCESS,
    ERROR,
    CANCELED,
    LIVE
};
