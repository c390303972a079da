/*
 * Builds the top-level Device with the data, media and applications items as its children; their
 * final order is set by Device.add's sort, not by the order of these calls.
 */
package com.melnozo.model.items.device;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;
import com.melnozo.model.items.applications.ApplicationsProvider;
import com.melnozo.model.items.data.DataProvider;
import com.melnozo.model.items.media.MediaProvider;

public class DeviceProvider implements ItemProvider {

	@Override
	public Item getItem() {
		Device root = new Device();
		
		DataProvider data = new DataProvider();
		root.add(data.getItem());
		
		MediaProvider media = new MediaProvider();
		root.add(media.getItem());
		
		ApplicationsProvider application = new ApplicationsProvider();
		root.add(application.getItem());
		
		return root;
	}
}
