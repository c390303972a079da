/*
 * Backs up and restores a set of media files through a subclass-supplied media list. protect first
 * writes the list as XML into an archive named after the item type, then copies each file that is
 * new or changed under a name built from getMediaFileName() and its id. It then deletes backups
 * whose id is no longer listed. restore reads that XML back and copies changed files to their
 * recorded paths, restoring their timestamps, and then asks the system media store to pick them
 * up. Both methods report per-file progress through the item.
 */
package com.melnozo.model.items.media;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.melnozo.model.items.AbstractItemProtection;
import com.melnozo.model.items.Item;
import com.melnozo.model.services.MediaService;
import com.melnozo.model.storage.Archive;
import com.melnozo.model.storage.BinaryFilesCompare;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.FileInArchive;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class AbstractMediaProtection extends AbstractItemProtection {

	public static final String TAG = "MLOG: " + AbstractMediaProtection.class.getSimpleName();

	@Override
	public void protect(Item item, File storage, StorageSettings settings) throws CancelProtectException {
		if (storage == null) {
			throw new RuntimeException("error.file.not.found");
		}
		if (settings.getContext() == null) {
			throw new RuntimeException("error.context.not.found");
		}
		Log.d(TAG, "MediaProtection.protect " + storage.getPath());
		
		// The XML is first written to a temporary file in the app's external cache, named after
		// the item type, so it can be compared with the archived copy.
		String tmpFilePath = settings.getContext().getExternalCacheDir() + "/" + item.getType().toString() + ".xml";
		LocalFile tmpXmlFile = new LocalFile(tmpFilePath);
		
		if (!storage.exists()) {
			storage.createDirectory();
		}
		MediaService service = new MediaService(settings.getContext());
		MediaList mediaList = getMediaList(service, "/MelnoZo");
		int progress = 0;
		// A null or empty list skips the whole backup, including pruning, and only the final 100
		// below is reported.
		if (mediaList != null && mediaList.getMediaItemList().size() > 0) {
			Archive archive = new Archive(storage.createFile(storage.getPath() + "/" + item.getType().toString()));
			try {
				Serializer serializer = new Persister();
				try (OutputStream os = tmpXmlFile.getWriteStream()) {
					serializer.write(mediaList, os);
				} catch (Exception e) {
					throw new RuntimeException("error.file.serialize.failed", e);
				}
				FileInArchive copyFile = new FileInArchive(archive, tmpXmlFile, item.getType(), ".xml");
				// The archived XML is rewritten only when it is missing or differs byte for byte
				// from the new one, so an unchanged list leaves the archive entry untouched.
				if (!copyFile.exists()) {
					copyFile.createFile();
				} else {
					BinaryFilesCompare fc = new BinaryFilesCompare();
					try {
						if (!fc.compareExactly(copyFile.getInputStream(), tmpXmlFile.getReadStream())) {
							copyFile.createFile();
						}
					} catch (IOException e) {
						throw new RuntimeException("error.file.not.found", e);
					}
				}
			} finally {
				tmpXmlFile.delete();
				archive.close();
			}
			int step = 1;
			List<Integer> itemIds = new ArrayList<Integer>();
			List<MediaItem> mediaItems = mediaList.getMediaItemList();
			for (MediaItem mediaItem : mediaItems) {
				Log.d(TAG, "MediaItem path: " + mediaItem.getPath() + " name = " + mediaItem.getName());	
				if (item.isCancel()) {
					throw new CancelProtectException();
				}
				File bakFile = storage.createFile(storage.getPath() + getMediaFileName() + mediaItem.getId());				
				// The backup copy gets the source's modify date afterwards, so an equal timestamp
				// on a later run means the file is unchanged and is skipped.
				if (!bakFile.exists() || bakFile.lastModified() != mediaItem.getModifyDate()) {
					Log.d(TAG, "Copy MediaItem path: " + mediaItem.getPath() + " old = " + bakFile.lastModified() + " new = " + mediaItem.getModifyDate());
					try {
						// The free-space check is made only for local storage; other File kinds
						// are copied without it.
						if (bakFile instanceof LocalFile && new java.io.File(bakFile.getPath()).getFreeSpace() <= mediaItem.getSize()) {
							throw new RuntimeException("error.file.notenoughspace.failed");
						} else {
							Utilities.copyFile(new LocalFile(mediaItem.getPath()), bakFile, true);
							Utilities.checkFileComplete(bakFile, false);
							bakFile.setLastModified(mediaItem.getModifyDate());
						}
					} catch (IOException e) {
						Log.d(TAG, "Error during backup media file:\n " + Log.getStackTraceString(e));
						throw new RuntimeException("error.file.serialize.failed", e);
					}
				}
				itemIds.add(mediaItem.getId());
				// With 3 items, p goes 33, 66, 100. With 300 items, step 1 gives 0, which is not
				// above 0, so observers hear nothing until step 3 gives 1.
				int p = step * 100 / mediaItems.size();
				if (p > progress) {
					progress = p;
					item.notifyProgressObservers(progress);
				}
				step++;
			}
			List<File> files = storage.listFiles();
			// Any file whose path contains the media name fragment is treated as a backup, and the
			// text after the fragment must parse as an int. Otherwise Integer.valueOf throws
			// NumberFormatException.
			for (File file: files) {
				if (file.getPath().contains(getMediaFileName())) {
					String id = file.getPath().substring(file.getPath().indexOf(getMediaFileName()) + getMediaFileName().length());
					Log.d(TAG, "MediaFile Id: " + id);
					if (!itemIds.contains(Integer.valueOf(id))) {
						file.delete();
					}
				}
			}
		}
		if (item.isCancel()) {
			throw new CancelProtectException();
		}
		// Makes sure observers always see 100, as in the empty-list case where the loop never ran.
		if (progress < 100) {
			item.notifyProgressObservers(100);
		}
	}

	@Override
	public void restore(Item item, File storage, StorageSettings settings) {
		if (storage == null) {
			throw new RuntimeException("error.file.not.found");
		}
		if (settings.getContext() == null) {
			throw new RuntimeException("error.context.not.found");
		}
		Log.d(TAG, "MediaProtection.restore " + storage.getPath());
		Serializer serializer = new Persister();
		MediaList mediaList = new MediaList();
		// The backup folder for this item type is located inside storage, and both the archive and
		// the per-file copies are read from it.
		File folder = Utilities.search(item.getType(), storage);
		Archive archive = new Archive(getStorageFile(folder , item.getType()));
		// No local file is given because the entry is only read here.
		FileInArchive restoreFile = new FileInArchive(archive, null, item.getType(), ".xml");
		try {
			serializer.read(mediaList, restoreFile.getInputStream());
		} catch (Exception e) {
			throw new RuntimeException("error.file.deserialize.failed", e);
		} finally {
			archive.close();
		}
		int step = 1;
		int progress = 0;
		List<MediaItem> mediaItems = mediaList.getMediaItemList();
		List<String> filesForScan = new ArrayList<String>();
		for (MediaItem mediaItem : mediaItems) {
			Log.d(TAG, "MediaItem path: " + mediaItem.getPath() + " name = " + mediaItem.getName());
			java.io.File oldFile = new java.io.File(mediaItem.getPath());
			// A file already at its path with the recorded modify date is left alone and is not
			// scanned.
			if (!oldFile.exists() || oldFile.lastModified() != mediaItem.getModifyDate()) {
				try {
					Utilities.copyFile(storage.createFile(folder.getPath() + getMediaFileName() + mediaItem.getId()), new LocalFile(mediaItem.getPath()));
					java.io.File restoredFile = new java.io.File(mediaItem.getPath());
					restoredFile.setLastModified(mediaItem.getModifyDate());
					filesForScan.add(mediaItem.getPath());
				} catch (IOException e) {
					Log.d(TAG, "Error during restore media file:\n " + Log.getStackTraceString(e));
					throw new RuntimeException("error.file.deserialize.failed", e);
				}
			}
			int p = step * 100 / mediaItems.size();
			if (p > progress) {
				progress = p;
				item.notifyProgressObservers(progress);
			}
			step++;
		}
        //Update Media Store database after restore; from KitKat on only the system may send the
        // mounted broadcast, so the restored files are scanned instead.
        if (Utilities.hasKitKat()) {
            MediaScannerConnection.scanFile(settings.getContext(), filesForScan.toArray(new String[filesForScan.size()]), null, null);
        } else {
            settings.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"  + Environment.getExternalStorageDirectory())));
        }
	}
	
	/**
	 * The fragment placed between the storage path and each id; pruning matches backups by this
	 * fragment.
	 */
	protected abstract String getMediaFileName();
	
	/**
	 * Supplies the media to protect; returning null or an empty list makes protect skip the
	 * backup.
	 */
	protected abstract MediaList getMediaList(MediaService service, String headerDirectoryPath);
}
