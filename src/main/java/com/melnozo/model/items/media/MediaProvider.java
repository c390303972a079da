/*
 * Builds the Media item with photo, music and video children, in that order. Media is registered
 * as the progress observer of each child, so every child's progress report reaches Media.progress
 * as one third of the total.
 */
package com.melnozo.model.items.media;

import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProvider;
import com.melnozo.model.items.music.MusicProvider;
import com.melnozo.model.items.photo.PhotoProvider;
import com.melnozo.model.items.video.VideoProvider;

public class MediaProvider implements ItemProvider {

	@Override
	public Item getItem() {
		Media root = new Media();
		
		PhotoProvider photo = new PhotoProvider();
		Item item = photo.getItem();
		root.add(item);
		item.addProgressObserver(root);
		
		MusicProvider music = new MusicProvider();
		item = music.getItem();
		root.add(item);
		item.addProgressObserver(root);
		
		VideoProvider video = new VideoProvider();
		item = video.getItem();
		root.add(item);
		item.addProgressObserver(root);
		
		return root;
	}
}
