/*
 * Holds one shared ResourceBundle in a lazily created singleton: callers store it with
 * setResources, and getResources returns null until that has run.
 */
package com.melnozo.model.utils;

import java.util.ResourceBundle;

public class StringsHelper {

    private static StringsHelper instance;

    private ResourceBundle resources;

    private StringsHelper() {
    }

    public static StringsHelper getInstance() {
        if (instance == null) {
            instance = new StringsHelper();
        }
        return instance;
    }

    public ResourceBundle getResources() {
        return resources;
    }

    public void setResources(ResourceBundle resources) {
        this.resources = resources;
    }
}
