package com.melnozo.model.items.settings;

/**
 * One system setting: its row id, name and value.
 */
public class Pair {
    private int id;
    private String name;
    private String value;

    public Pair() {
    }

    public Pair(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
