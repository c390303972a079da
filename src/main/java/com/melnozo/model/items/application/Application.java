/*
 * Holds one installed application as a backup item: its display name, package, version name and
 * code, source and data directories, and an icon. The icon is marked Transient so the Simple XML
 * serializer skips it. Only the text and number fields are stored, and after deserialization the
 * icon stays null until setIcon is called.
 */
package com.melnozo.model.items.application;

import android.graphics.drawable.Drawable;

import com.melnozo.model.items.ConcreteItem;
import com.melnozo.model.items.ItemTypes;

import org.simpleframework.xml.Transient;

/**
 * One installed application. Its name is shown as it is, not as a label key.
 */
public class Application extends ConcreteItem {

    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String publicSourceDir;
    private String dataDir;

    @Transient
    private Drawable icon;

    @Override
    public ItemTypes getType() {
        return ItemTypes.APPLICATION;
    }

    @Override
    public String getName() {
        // Returns appName unchanged, so the name is null until setAppName runs;
        // ApplicationNameComparator copes with that through String.valueOf.
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getPublicSourceDir() {
        return publicSourceDir;
    }

    public void setPublicSourceDir(String publicSourceDir) {
        this.publicSourceDir = publicSourceDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }
}
