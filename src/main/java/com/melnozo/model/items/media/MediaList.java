/*
 * Ordered set of media entries that is written to and read from the backup XML; getMediaItemList
 * hands out the live list, not a copy.
 */
package com.melnozo.model.items.media;

import java.util.ArrayList;
import java.util.List;

public class MediaList {
	
	private List<MediaItem> imageList = new ArrayList<MediaItem>();
			
	public List<MediaItem> getMediaItemList() {
		return this.imageList;
	}

	public void addMediaItem(MediaItem mediaItem) {
		this.imageList.add(mediaItem);
	}
}
