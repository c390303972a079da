/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): a path inside the account's
 * Dropbox, always starting with "/".
 */
package com.dropbox.sync.android;

/**
 * Adds a leading slash, strips trailing slashes and ignores case in equality; null or empty input
 * throws.
 */
public class DbxPath {

    private final String path;

    public DbxPath(String path) {
        if (path == null || path.isEmpty()) {
            throw new InvalidPathException("Empty Dropbox path");
        }
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        this.path = p;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DbxPath && ((DbxPath) o).path.equalsIgnoreCase(path);
    }

    @Override
    public int hashCode() {
        return path.toLowerCase().hashCode();
    }

    public static class InvalidPathException extends IllegalArgumentException {
        public InvalidPathException(String message) {
            super(message);
        }
    }
}
