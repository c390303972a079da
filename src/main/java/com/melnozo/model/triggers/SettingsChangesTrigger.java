/*
 * Shared trigger flagged by system settings changes once init registers it. fire sets the same
 * flag by hand, without any content notification.
 */
package com.melnozo.model.triggers;

import android.content.Context;
import android.provider.Settings;

public class SettingsChangesTrigger extends AbstractChangesTrigger {
    private static SettingsChangesTrigger instance = new SettingsChangesTrigger();

    public static SettingsChangesTrigger getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context, Settings.System.CONTENT_URI);
    }

    public void fire() {
        state = true;
    }
}
