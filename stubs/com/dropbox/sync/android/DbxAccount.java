/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android): a linked account, whose files are
 * kept in a local folder.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
    private final File root;
    private final File linked;

    DbxAccount(File root, File linked) {
        this.root = root;
        this.linked = linked;
    }

    boolean isLinked() {
        return linked.exists();
    }

    File getRoot() {
        return root;
    }
}
