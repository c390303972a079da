/*
 * Picks a protection by the item's type and builds a new one on every call. The container types
 * DEVICE, DATA and MEDIA get a CompositeItemProtection, and APPLICATIONS gets its own class. Both
 * receive this factory, so nested children are resolved by the same mapping. The remaining listed
 * types get leaf protections.
 */
package com.melnozo.model.items;

import com.melnozo.model.items.application.ApplicationProtection;
import com.melnozo.model.items.applications.ApplicationsProtection;
import com.melnozo.model.items.calls.CallsProtection;
import com.melnozo.model.items.contacts.ContactProtection;
import com.melnozo.model.items.music.MusicProtection;
import com.melnozo.model.items.photo.PhotoProtection;
import com.melnozo.model.items.settings.SettingsProtection;
import com.melnozo.model.items.sms.MessagesProtection;
import com.melnozo.model.items.video.VideoProtection;

public class ItemProtectionFactoryImpl implements ItemProtectionFactory {
    @Override
    public ItemProtection createItemProtection(Item item) {
        ItemProtection protection = null;
        // A null item throws here, since getType is called first.
        switch (item.getType()) {
            case DEVICE:
                protection = new CompositeItemProtection(new ItemFactoryImpl(), this);
                break;
            case DATA:
                protection = new CompositeItemProtection(new ItemFactoryImpl(), this);
                break;
            case MEDIA:
                protection = new CompositeItemProtection(new ItemFactoryImpl(), this);
                break;
            case APPLICATIONS:
                protection = new ApplicationsProtection(new ItemFactoryImpl(), this);
                break;
            case CALL:
                protection = new CallsProtection();
                break;
            case CONTACTS:
                protection = new ContactProtection();
                break;
            // APPLICATION has a protection even though ItemFactoryImpl creates no item for it.
            case APPLICATION:
                protection = new ApplicationProtection();
                break;
            case SMS:
                protection = new MessagesProtection();
                break;
            case SETTINGS:
                protection = new SettingsProtection();
                break;
            case PHOTO:
                protection = new PhotoProtection();
                break;
            case VIDEOS:
                protection = new VideoProtection();
                break;
            case MUSIC:
                protection = new MusicProtection();
                break;
            // Any other type returns null, which protect, unprotect and restore in
            // CompositeItemProtection skip.
            default:
                break;
        }
        return protection;
    }
}
