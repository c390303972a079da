/*
 * Maps item types to their shared change triggers. initializeAllTriggers must run with a Context
 * before the observer-backed triggers can report anything, because their registration happens only
 * in init. getTrigger just looks up instances and registers nothing.
 */
package com.melnozo.model.triggers;

import android.content.Context;

import com.melnozo.model.items.ItemTypes;

public class TriggerFactory {
    public static void initializeAllTriggers(Context context) {
        ContactsChangesTrigger.getInstance().init(context);
        // Calls has no observer to register; this only touches the shared instance.
        CallsChangesTrigger.getInstance();
        SettingsChangesTrigger.getInstance().init(context);
        SMSChangesTrigger.getInstance().init(context);
        MusicChangesTrigger.getInstance().init(context);
        PhotoChangesTrigger.getInstance().init(context);
        VideoChangesTrigger.getInstance().init(context);
    }

    public static ChangesTrigger getTrigger(ItemTypes type, String name) {
        ChangesTrigger trig = null;
        switch (type) {
            case APPLICATION:
                // Each application name gets its own trigger, and repeated calls with the same
                // name return the same object.
                trig = ApplicationChangesTrigger.getInstance(name);
                break;
            case CONTACTS:
                trig = ContactsChangesTrigger.getInstance();
                break;
            case VIDEOS:
                trig = VideoChangesTrigger.getInstance();
                break;
            case CALL:
                trig = CallsChangesTrigger.getInstance();
                break;
            case SETTINGS:
                trig = SettingsChangesTrigger.getInstance();
                break;
            case SMS:
                trig = SMSChangesTrigger.getInstance();
                break;
            case MUSIC:
                trig = MusicChangesTrigger.getInstance();
                break;
            case PHOTO:
                trig = PhotoChangesTrigger.getInstance();
                break;
        }

        // A type matched by no case leaves trig null, so callers get null back.
        return trig;
    }


}
