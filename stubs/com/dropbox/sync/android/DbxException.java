/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android), which no registry serves: the
 * account's files live in a local folder, and linking is the sign-in step.
 */
package com.dropbox.sync.android;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The account is no longer linked. */
    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }
}
