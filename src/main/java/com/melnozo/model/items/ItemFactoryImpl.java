/*
 * Maps each item type to a fresh instance of its item class, returning a new object on every call.
 */
package com.melnozo.model.items;

import com.melnozo.model.items.applications.Applications;
import com.melnozo.model.items.calls.Calls;
import com.melnozo.model.items.contacts.Contact;
import com.melnozo.model.items.data.Data;
import com.melnozo.model.items.device.Device;
import com.melnozo.model.items.media.Media;
import com.melnozo.model.items.music.Music;
import com.melnozo.model.items.photo.Photo;
import com.melnozo.model.items.settings.Settings;
import com.melnozo.model.items.sms.Messages;
import com.melnozo.model.items.video.Video;

public class ItemFactoryImpl implements ItemFactory {

	@Override
	public Item createItem(ItemTypes type) {
        Item item = null;
        // Switching on a null type throws NullPointerException.
        switch (type) {
		case DEVICE:
			item = new Device();
			break;
		case DATA:
			item = new Data();
			break;
		case MEDIA:
			item = new Media();
			break;
		case APPLICATIONS:
			item = new Applications();
			break;
		case CONTACTS:
			item = new Contact();
			break;
		case CALL:
			item = new Calls();
			break;
		case SETTINGS:
			item = new Settings();
			break;
		case SMS:
			item = new Messages();
			break;
		case MUSIC:
			item = new Music();
			break;
		case PHOTO:
			item = new Photo();
			break;
		case VIDEOS:
			item = new Video();
			break;
		// APPLICATION and any other type not listed here return null.
		default:
			break;
		}
		return item;
	}

}
