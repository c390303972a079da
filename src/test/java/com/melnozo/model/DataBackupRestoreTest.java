/*
 * Round-trips four kinds of device data through backup and restore against the test content
 * providers: the call log, contacts, system settings with the wallpaper, and SMS with MMS. Each
 * test takes a snapshot of the provider as strings, backs up, and checks the file the backup
 * writes under Data. It then changes the provider by deleting, editing or adding rows, restores,
 * and compares the provider with the snapshot. Because of this, equality requires the restore to
 * bring back the saved state exactly, with no rows left over from after the backup. The in-memory
 * wallpaper shadow registered on the class is what lets the wallpaper be set, cleared and read
 * back.
 */
package com.melnozo.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.melnozo.application.TestSupport;
import com.melnozo.application.WallpaperStandIn;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.calls.Calls;
import com.melnozo.model.items.contacts.Contact;
import com.melnozo.model.items.settings.Settings;
import com.melnozo.model.items.sms.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperStandIn.class)
public class DataBackupRestoreTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        TestSupport.registerProviders();
        cr = TestSupport.app().getContentResolver();
    }

    /**
     * Reads the given columns of every row, ordered by _id, and joins each row's values with "|";
     * a null cell becomes the text "null" through StringBuilder. For example, the first call below
     * gives "5550001|1|1000|61". The cursor is closed by try-with-resources.
     */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = cr.query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private void insertCall(String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.NEW, 0);
        cr.insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void callsRoundTrip() {
        insertCall("5550001", CallLog.Calls.INCOMING_TYPE, 1000L, 61L);
        insertCall("5550002", CallLog.Calls.OUTGOING_TYPE, 2000L, 5L);
        String[] columns = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        List<String> before = rows(CallLog.Calls.CONTENT_URI, columns);

        TestSupport.backup(TestSupport.device(ItemTypes.DATA, new Calls()));
        assertTrue(new File(TestSupport.storage().getPath() + "/Data/Call/Call").isFile());

        // Clearing the log and adding a missed call that was never backed up means the final
        // comparison only passes if the restore replaces the log rather than adding to it.
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        insertCall("5559999", CallLog.Calls.MISSED_TYPE, 3000L, 0L);
        TestSupport.restore(TestSupport.device(ItemTypes.DATA, new Calls()));

        assertEquals(before, rows(CallLog.Calls.CONTENT_URI, columns));
    }

    /**
     * Inserts one data row for a raw contact. Byte arrays go in as blobs and every other value is
     * cast to String, so a value of any other type would throw ClassCastException.
     */
    private void insertData(long rawId, String mimeType, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, (String) value);
        }
        cr.insert(Data.CONTENT_URI, values);
    }

    /**
     * Creates a raw contact with an empty insert and reads its id from the last segment of the
     * returned URI. It then adds name, phone and email rows, and a photo row only when bytes are
     * given.
     */
    private long insertContact(String name, String phone, String email, byte[] photo) {
        long rawId = Long.parseLong(cr.insert(RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
        insertData(rawId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
        if (photo != null) {
            insertData(rawId, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo);
        }
        return rawId;
    }

    /**
     * Describes each aggregated contact as its display name followed by "mimetype=value" for each
     * of its data rows, sorted by MIME type so the text does not depend on insert order. A row
     * whose photo column holds bytes shows them as a list, such as "[1, 2, 3, 4]"; other rows show
     * data1. Contact ids are used only to look up data and are left out of the text, so a restore
     * that assigns new ids still compares equal.
     */
    private List<String> contacts() {
        List<String> result = new ArrayList<>();
        for (String contact : rows(ContactsContract.Contacts.CONTENT_URI, "_id", "display_name")) {
            String id = contact.split("\\|")[0];
            StringBuilder row = new StringBuilder(contact.split("\\|")[1]);
            try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, Photo.PHOTO},
                    Data.CONTACT_ID + "=?", new String[]{id}, Data.MIMETYPE)) {
                while (c.moveToNext()) {
                    row.append("|").append(c.getString(0)).append("=")
                            .append(c.getBlob(2) != null ? Arrays.toString(c.getBlob(2)) : c.getString(1));
                }
            }
            result.add(row.toString());
        }
        return result;
    }

    @Test
    public void contactsRoundTripWithPhoto() {
        insertContact("Ann Smith", "5550001", "ann@example.com", new byte[]{1, 2, 3, 4});
        insertContact("Bob Jones", "5550002", "bob@example.com", null);
        List<String> before = contacts();

        TestSupport.backup(TestSupport.device(ItemTypes.DATA, new Contact()));
        assertTrue(new File(TestSupport.storage().getPath() + "/Data/Contacts/Contacts").isFile());

        // Carl is added after the backup and is absent from the snapshot, so the restore has to
        // drop contacts that were not saved.
        insertContact("Carl New", "5550003", "carl@example.com", null);
        TestSupport.restore(TestSupport.device(ItemTypes.DATA, new Contact()));

        assertEquals(before, contacts());
    }

    @Test
    public void settingsRoundTripWithWallpaper() throws Exception {
        Uri system = android.provider.Settings.System.CONTENT_URI;
        for (String[] pair : new String[][]{{"screen_brightness", "120"}, {"ringtone", "bell"}}) {
            ContentValues values = new ContentValues();
            values.put("name", pair[0]);
            values.put("value", pair[1]);
            cr.insert(system, values);
        }
        // A 4x4 bitmap filled with red is encoded as PNG and handed to the wallpaper manager as a
        // stream, which the shadow decodes and keeps.
        Bitmap wallpaper = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        wallpaper.compress(Bitmap.CompressFormat.PNG, 100, png);
        WallpaperManager.getInstance(TestSupport.app()).setStream(new java.io.ByteArrayInputStream(png.toByteArray()));
        List<String> before = rows(system, "name", "value");

        TestSupport.backup(TestSupport.device(ItemTypes.DATA, new Settings()));
        assertTrue(new File(TestSupport.storage().getPath() + "/Data/Settings/Settings").isFile());
        // Besides the settings file, the backup writes the wallpaper as its own file next to it.
        assertTrue(new File(TestSupport.storage().getPath() + "/Data/Settings/wallpaper").isFile());

        // Changing one value, adding a new name and clearing the wallpaper leaves three
        // differences that the restore must undo.
        ContentValues changed = new ContentValues();
        changed.put("value", "10");
        cr.update(system, changed, "name=?", new String[]{"screen_brightness"});
        ContentValues extra = new ContentValues();
        extra.put("name", "new_setting");
        extra.put("value", "1");
        cr.insert(system, extra);
        WallpaperManager.getInstance(TestSupport.app()).clear();
        TestSupport.restore(TestSupport.device(ItemTypes.DATA, new Settings()));

        assertEquals(before, rows(system, "name", "value"));
        Bitmap restored = WallpaperManager.getInstance(TestSupport.app()).getBitmap();
        // Any pixel of the single-colour bitmap would do; (1,1) lies inside the 4x4 image. If no
        // wallpaper were restored, the bitmap would be null and this line would throw.
        assertEquals(Color.RED, restored.getPixel(1, 1));
    }

    /**
     * Every message goes into thread 1 and is marked read; only address, type, date and body are
     * compared later.
     */
    private void insertSms(String address, int type, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("type", type);
        values.put("date", date);
        values.put("read", 1);
        values.put("body", body);
        values.put("thread_id", 1);
        cr.insert(Uri.parse("content://sms"), values);
    }

    /**
     * Lists SMS rows, then, for each MMS, its header, its addresses and its parts, reading the
     * bytes of image parts through the part URI. MMS and part ids are cut off the front of each
     * row, so an MMS row "7|3|1|Photo" becomes "3|1|Photo". This way ids assigned anew on restore
     * do not affect the comparison. SMS rows hold only content columns and no id.
     */
    private List<String> messages() throws Exception {
        List<String> result = rows(Uri.parse("content://sms"), "address", "type", "date", "body");
        for (String mms : rows(Uri.parse("content://mms"), "_id", "date", "msg_box", "sub")) {
            String id = mms.split("\\|")[0];
            result.add(mms.substring(id.length() + 1));
            result.addAll(rows(Uri.parse("content://mms/" + id + "/addr"), "address", "type"));
            for (String part : rows(Uri.parse("content://mms/" + id + "/part"), "_id", "ct", "text")) {
                String partId = part.split("\\|")[0];
                result.add(part.substring(partId.length() + 1));
                // The check for an image part matches "image/" anywhere in the joined row, which
                // covers the content type column.
                if (part.contains("image/")) {
                    try (InputStream in = cr.openInputStream(Uri.parse("content://mms/part/" + partId))) {
                        result.add(Arrays.toString(in.readAllBytes()));
                    }
                }
            }
        }
        return result;
    }

    @Test
    public void messagesRoundTripWithMmsImage() throws Exception {
        insertSms("5550001", 1, 1000L, "Hello");
        insertSms("5550002", 2, 2000L, "Hi there");
        ContentValues mms = new ContentValues();
        mms.put("thread_id", 2);
        mms.put("date", 3L);
        mms.put("msg_box", 1);
        mms.put("sub", "Photo");
        mms.put("m_type", 132);
        String mmsId = cr.insert(Uri.parse("content://mms"), mms).getLastPathSegment();
        ContentValues addr = new ContentValues();
        addr.put("address", "5550003");
        addr.put("type", 151);
        addr.put("charset", 106);
        cr.insert(Uri.parse("content://mms/" + mmsId + "/addr"), addr);
        ContentValues part = new ContentValues();
        part.put("seq", 0);
        part.put("ct", "image/png");
        part.put("name", "photo.png");
        // The part row is created first and its content is written through the returned URI: three
        // bytes that the later read must return unchanged.
        Uri partUri = cr.insert(Uri.parse("content://mms/" + mmsId + "/part"), part);
        try (OutputStream out = cr.openOutputStream(partUri)) {
            out.write(new byte[]{9, 8, 7});
        }
        List<String> before = messages();

        TestSupport.backup(TestSupport.device(ItemTypes.DATA, new Messages()));
        assertTrue(new File(TestSupport.storage().getPath() + "/Data/sms/sms").isFile());

        // Deleting one SMS and inserting a new one leaves the SMS table different from the
        // snapshot in both directions, while the MMS is left untouched.
        cr.delete(Uri.parse("content://sms/1"), null, null);
        insertSms("5559999", 1, 4000L, "Changed");
        TestSupport.restore(TestSupport.device(ItemTypes.DATA, new Messages()));

        assertEquals(before, messages());
    }
}
