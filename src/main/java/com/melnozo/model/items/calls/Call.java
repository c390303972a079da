/*
 * Carries one call log row as plain values. Outside code can fill it only through the full
 * constructor, as there are no setters. The no-argument constructor leaves every number zero and
 * both strings null.
 */
package com.melnozo.model.items.calls;

/**
 * One call log entry, as read from and written to the call log.
 */
public class Call {
    private long id;
    private String name;
    private String number;
    private int numberType;
    private int callType;
    private long date;
    private long duration;
    /**
     * Kept as an int rather than a boolean; getNew returns it unchanged.
     */
    private int isNew;

    public Call() {
    }

    public Call(long id, String name, String number, int numberType, int callType, long date, long duration, int isNew) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.numberType = numberType;
        this.callType = callType;
        this.date = date;
        this.duration = duration;
        this.isNew = isNew;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getNumberType() {
        return numberType;
    }

    public int getCallType() {
        return callType;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public int getNew() {
        return isNew;
    }
}
