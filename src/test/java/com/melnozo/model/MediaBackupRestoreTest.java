/*
 * Checks media backup and restore under Robolectric. setUp registers the content providers and
 * makes a media folder. add writes a dated file and records it in a media table, and copy names
 * where the backup keeps it. The one test backs up photos, music and video, then changes and
 * deletes originals and backs up again. It then deletes the originals, restores them, and checks
 * their contents, modification times and the media scanner's saved paths.
 */
package com.melnozo.model;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.melnozo.application.TestSupport;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.music.Music;
import com.melnozo.model.items.photo.Photo;
import com.melnozo.model.items.video.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaBackupRestoreTest {

    private File media;

    @Before
    public void setUp() {
        TestSupport.registerProviders();
        media = new File(TestSupport.app().getExternalCacheDir().getParent(), "media");
        media.mkdirs();
    }

    /**
     * Writes the content as UTF-8, sets the modification time in milliseconds, and records the
     * path and name in the given media table. A name with a folder, such as "MelnoZo/own.jpg",
     * gets that subfolder made first. The file is returned so the test can change or delete the
     * original later.
     */
    private File add(Uri table, String name, String content, long modified) throws Exception {
        File file = new File(media, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        file.setLastModified(modified);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        TestSupport.app().getContentResolver().insert(table, values);
        return file;
    }

    /**
     * For example, copy("Photo/Photo_1") gives <storage>/Media/Photo/Photo_1.
     */
    private File copy(String folderAndName) {
        return new File(TestSupport.storage().getPath(), "Media/" + folderAndName);
    }

    @Test
    public void mediaBackupCopiesOnlyChangesAndRestoreBringsFilesBackWithTheirDates() throws Exception {
        // The asserts expect each copy to be named by its kind plus a number that follows these
        // five inserts across all tables: one.jpg is Photo_1, song.mp3 is Music_3 and clip.mp4 is
        // Video_4.
        File photo1 = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "one.jpg", "photo one", 1000000L);
        File photo2 = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "two.jpg", "photo two", 2000000L);
        File song = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "song", 3000000L);
        File video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video", 4000000L);
        // A file inside the MelnoZo folder is left out of the backup, so no Photo_5 copy may
        // appear.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "MelnoZo/own.jpg", "left out", 5000000L);

        TestSupport.backup(TestSupport.device(ItemTypes.MEDIA, new Photo(), new Music(), new Video()));
        assertEquals("photo one", new String(Files.readAllBytes(copy("Photo/Photo_1").toPath()), "UTF-8"));
        assertTrue(copy("Photo/Photo_2").isFile());
        assertFalse(copy("Photo/Photo_5").exists());
        // The copy keeps its original's modification time, 3000000 ms.
        assertEquals(3000000L, copy("Music/Music_3").lastModified());
        assertTrue(copy("Videos/Video_4").isFile());

        // In the second round, photo one gets new content and the time 6000000, and photo two is
        // deleted. The backup must then rewrite Photo_1 and drop Photo_2's copy.
        Files.write(photo1.toPath(), "photo one changed".getBytes("UTF-8"));
        photo1.setLastModified(6000000L);
        assertTrue(photo2.delete());
        // An unchanged file is not copied again: this mark on its copy stays.
        Files.write(copy("Music/Music_3").toPath(), "kept".getBytes("UTF-8"));
        // Writing the mark moved the copy's time, so it is set back to 3000000 to match the
        // original.
        copy("Music/Music_3").setLastModified(3000000L);
        TestSupport.backup(TestSupport.device(ItemTypes.MEDIA, new Photo(), new Music(), new Video()));
        assertEquals("photo one changed", new String(Files.readAllBytes(copy("Photo/Photo_1").toPath()), "UTF-8"));
        assertFalse(copy("Photo/Photo_2").exists());
        assertEquals("kept", new String(Files.readAllBytes(copy("Music/Music_3").toPath()), "UTF-8"));

        // The mark is undone in both content and time, so the restore below writes back the real
        // song.
        Files.write(copy("Music/Music_3").toPath(), "song".getBytes("UTF-8"));
        copy("Music/Music_3").setLastModified(3000000L);
        assertTrue(photo1.delete() && song.delete() && video.delete());
        TestSupport.restore(TestSupport.device(ItemTypes.MEDIA, new Photo(), new Music(), new Video()));
        assertArrayEquals("photo one changed".getBytes("UTF-8"), Files.readAllBytes(photo1.toPath()));
        // Restore gives photo one the time of its latest backup, 6000000, not the first one of
        // 1000000.
        assertEquals(6000000L, photo1.lastModified());
        assertEquals(3000000L, song.lastModified());
        assertEquals(4000000L, video.lastModified());
        // The restored files are handed to the media scanner.
        assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths()
                .containsAll(java.util.List.of(photo1.getPath(), song.getPath(), video.getPath())));
    }
}
