package com.melnozo.model.utils;

import com.melnozo.model.items.application.Application;

import java.util.Comparator;

/**
 * Sorts applications by their name, ignoring case.
 */
public class ApplicationNameComparator implements Comparator<Application> {
    @Override
    public int compare(Application o1, Application o2) {
        // String.valueOf turns a null name into the text "null", so an unnamed application sorts
        // under that word instead of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(o1.getName()), String.valueOf(o2.getName()));
    }
}
