/*
 * Stand-in for the Dropbox Sync API (com.dropbox.sync.android). Linking is the sign-in step:
 * startLink opens DbxAuthActivity, which links the account and returns RESULT_OK. The account's
 * files live in the folder "dropbox" of the app's files directory; the file "dropbox.linked"
 * beside it marks the link.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class DbxAccountManager {
    private final File root;
    private final File linked;

    private DbxAccountManager(Context context) {
        root = new File(context.getFilesDir(), "dropbox");
        linked = new File(context.getFilesDir(), "dropbox.linked");
    }

    /** The link state lives in files, so every manager of one app sees the same account. */
    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(context.getApplicationContext());
    }

    public boolean hasLinkedAccount() {
        return linked.exists();
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(root, linked) : null;
    }

    public void startLink(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
    }

    /** Called by DbxAuthActivity once the user has signed in. */
    void link() {
        root.mkdirs();
        try {
            linked.createNewFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot link the account", e);
        }
    }

    /** The account's files stay where they are. */
    public void unlink() {
        linked.delete();
    }
}
