/*
 * Stores a backup schedule: the chosen option, week period, day and hour, plus the time of the
 * last run. Values come through the public constructor or the setters. The private no-argument
 * constructor is reachable only by reflection and leaves the option null and the numbers zero.
 */
package com.melnozo.model.tasks;

import java.util.Date;

/**
 * The schedule of a backup: its option, week period, day and hour, and when it last ran.
 */
public class Scheduler implements Schedule {
    private ScheduleOptions selectedOption;
    private int week;
    private int day;
    private int time;
    /**
     * Null until setLastExecutionTime is called; neither constructor sets it.
     */
    private Date lastExecutionTime;

    private Scheduler() {
    }

    public Scheduler(ScheduleOptions selectedOption, int week, int day, int time) {
        this.selectedOption = selectedOption;
        this.week = week;
        this.day = day;
        this.time = time;
    }

    @Override
    public ScheduleOptions getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(ScheduleOptions selectedOption) {
        this.selectedOption = selectedOption;
    }

    @Override
    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    @Override
    public Date getLastExecutionTime() {
        return lastExecutionTime;
    }

    @Override
    public void setLastExecutionTime(Date date) {
        lastExecutionTime = date;
    }
}
