/*
 * Enumerates the item categories, each carrying a display string that toString returns. fromString
 * maps a string back to a constant by comparing it, ignoring case, with those display strings.
 */
package com.melnozo.model.items;

public enum ItemTypes {
    DEVICE("Device"),
    DATA("Data"),
    MEDIA("Media"),
    APPLICATIONS("Applications"),
    CONTACTS("Contacts"),
    SMS("sms"),
    CALL("Call"),
    SETTINGS("Settings"),
    PHOTO("Photo"),
    MUSIC("Music"),
    VIDEOS("Videos"),
    APPLICATION("Application");

    private final String name;

    ItemTypes(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
    
	/**
	 * If no constant matches, this throws a checked Exception. A null typeStr throws
	 * NullPointerException at the first comparison.
	 */
	public static ItemTypes fromString(String typeStr) throws Exception {
		for (ItemTypes type : ItemTypes.values()) {
			if (typeStr.equalsIgnoreCase(type.name)) {
				return type;
			}
		}
		throw new Exception("Item of type "+typeStr+" does not exist");
	}
}
