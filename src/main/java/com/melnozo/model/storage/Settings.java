/*
 * Marker interface with no members, implemented by StorageSettings.
 */
package com.melnozo.model.storage;

public interface Settings {
}
