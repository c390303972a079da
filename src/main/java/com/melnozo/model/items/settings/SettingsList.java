/*
 * Holds the system setting pairs that SettingsProtection writes to XML and reads back; the list
 * starts empty and grows by appending.
 */
package com.melnozo.model.items.settings;

import java.util.ArrayList;
import java.util.List;

public class SettingsList {

    private List<Pair> systemSettings = new ArrayList<Pair>();

    public SettingsList(){

    }

    public List<Pair> getSystemSettings() {
        return systemSettings;
    }

    public void addSystemSettingPair(Pair pair) {
        systemSettings.add(pair);
    }

}
