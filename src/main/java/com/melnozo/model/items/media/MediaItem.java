/*
 * One media file entry: id names its backup copy, path is where it lives and is restored to,
 * modifyDate is compared with file timestamps to skip unchanged files, and size is checked against
 * free space before copying.
 */
package com.melnozo.model.items.media;

public class MediaItem {
	
	private int id;
	
	private String path;
	
	private String name;
	
	private long modifyDate;
	
	private long size;
	
	public MediaItem() {	
	}

	public MediaItem(int id, String path, String name, long modifyDate, long size) {
		this.id = id;
		this.path = path;
		this.name = name;
		this.modifyDate = modifyDate;
		this.size = size;
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getModifyDate() {
		return modifyDate;
	}
	
	public long getSize() {
		return size;
	}
}
