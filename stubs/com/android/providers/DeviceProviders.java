/*
 * Stand-in for Android's own content providers (contacts, call log, sms, mms, mms-sms, settings
 * and media store), which the Android host here lacks. One SQLite database serves the URIs and
 * columns the app's services use, with real inserts, queries, updates and deletes; MMS part data
 * is kept in files. Register one instance under AUTHORITIES.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceProviders extends ContentProvider {

    public static final String[] AUTHORITIES = {"com.android.contacts", "call_log", "sms", "mms", "mms-sms", "settings", "media"};

    private static final String[][] TABLES = {
            {"raw_contacts", "account_type", "account_name", "deleted"},
            {"data", "raw_contact_id", "mimetype", "data1", "data2", "data3", "data15"},
            {"calls", "number", "date", "duration", "type", "new", "name", "numbertype", "numberlabel"},
            {"system", "name", "value"},
            {"sms", "thread_id", "address", "person", "date", "read", "type", "subject", "body"},
            {"pdu", "thread_id", "date", "msg_box", "read", "m_id", "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls",
                    "m_type", "v", "m_size", "pri", "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt",
                    "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt"},
            {"part", "mid", "seq", "ct", "name", "chset", "cd", "fn", "cid", "cl", "ctt_s", "ctt_t", "text", "_data"},
            {"addr", "msg_id", "mid", "contact_id", "address", "type", "charset"},
            {"threads", "recipients"},
            {"media", "volume", "kind", "_data", "_display_name", "title", "mime_type", "size", "date_added", "date_modified"},
    };

    /** Row links, compared with numbers as well as with text arguments. */
    private static final Set<String> INTEGER_COLUMNS = new HashSet<>(Arrays.asList("mid", "msg_id", "raw_contact_id", "thread_id"));

    private SQLiteDatabase db;

    /** Where a URI points: a table, the rows it names, and the values an insert there gets. */
    private static class Target {
        String table;
        String where;
        final List<String> args = new ArrayList<>();
        final ContentValues extra = new ContentValues();

        Target(String table) {
            this.table = table;
        }

        Target row(String column, String value) {
            where = column + "=?";
            args.add(value);
            extra.put(column, value);
            return this;
        }
    }

    @Override
    public boolean onCreate() {
        // SQLiteDatabase.create(null) opens an in-memory database, so every row is lost with the
        // instance; Android's providers keep their data on disk.
        db = SQLiteDatabase.create(null);
        for (String[] table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (int i = 1; i < table.length; i++) {
                sql.append(", ").append(table[i]).append(table[i].equals("data15") ? " BLOB" : INTEGER_COLUMNS.contains(table[i]) ? " INTEGER" : "");
            }
            db.execSQL(sql.append(")").toString());
        }
        return true;
    }

    private Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String first = s.isEmpty() ? "" : s.get(0);
        switch (uri.getAuthority()) {
            case "com.android.contacts":
                return new Target(first);
            case "call_log":
            case "settings":
                return s.size() > 1 ? new Target(first).row("_id", s.get(1)) : new Target(first);
            case "sms":
                if (first.equals("conversations")) {
                    return new Target("threads").row("_id", s.get(1));
                }
                return s.isEmpty() ? new Target("sms") : new Target("sms").row("_id", first);
            case "mms":
                if (s.isEmpty()) {
                    return new Target("pdu");
                } else if (first.equals("part") || first.equals("addr")) {
                    return s.size() > 1 ? new Target(first).row("_id", s.get(1)) : new Target(first);
                } else if (s.size() > 1 && s.get(1).equals("part")) {
                    return new Target("part").row("mid", first);
                } else if (s.size() > 1 && s.get(1).equals("addr")) {
                    Target t = new Target("addr").row("msg_id", first);
                    t.extra.put("mid", first);
                    return t;
                }
                return new Target("pdu").row("_id", first);
            case "mms-sms":
                return new Target("threads");
            case "media":
                // external/images/media[/id]: one table, told apart by volume and kind.
                Target t = new Target("media");
                t.where = "volume=? AND kind=?" + (s.size() > 3 ? " AND _id=?" : "");
                t.args.addAll(s.subList(0, 2));
                if (s.size() > 3) {
                    t.args.add(s.get(3));
                }
                t.extra.put("volume", s.get(0));
                t.extra.put("kind", s.get(1));
                return t;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        return b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<>(t.args);
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        String from = t.table;
        if (t.table.equals("contacts")) {
            from = "(SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id=raw_contacts._id AND mimetype="
                    + "'vnd.android.cursor.item/name') AS display_name FROM raw_contacts WHERE deleted IS NOT 1)";
        } else if (t.table.equals("data")) {
            from = "(SELECT *, raw_contact_id AS contact_id FROM data)";
        } else if (t.table.equals("phone_lookup")) {
            from = "(SELECT p.data1 AS number, (SELECT data1 FROM data WHERE raw_contact_id=p.raw_contact_id AND mimetype="
                    + "'vnd.android.cursor.item/name') AS display_name FROM data p WHERE p.mimetype="
                    + "'vnd.android.cursor.item/phone_v2')";
            // This phone lookup matches only the exact stored text, while Android's contacts
            // provider compares numbers loosely, so differently formatted numbers still match
            // there.
            t.where = "number=?";
            t.args.add(uri.getLastPathSegment());
        } else if (uri.getAuthority().equals("mms-sms") && uri.getLastPathSegment().equals("threadID")) {
            return db.query("threads", projection, "_id=?", new String[]{String.valueOf(threadId(uri))}, null, null, null);
        }
        return db.query(from, projection, and(t.where, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    private long threadId(Uri uri) {
        Set<String> sorted = new java.util.TreeSet<>(uri.getQueryParameters("recipient"));
        String recipients = String.join(" ", sorted);
        try (Cursor c = db.query("threads", new String[]{"_id"}, "recipients=?", new String[]{recipients}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipients", recipients);
        return db.insert("threads", null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        row.putAll(t.extra);
        row.remove("_id");
        addColumns(t.table, row.keySet());
        long id = db.insert(t.table, "_id", row);
        if (t.table.equals("part")) {
            ContentValues data = new ContentValues();
            data.put("_data", partFile(id).getPath());
            db.update("part", data, "_id=?", new String[]{String.valueOf(id)});
            return Uri.parse("content://mms/part/" + id);
        }
        // The new row's URI: under the collection it was inserted into.
        Uri base;
        if (uri.getAuthority().equals("media")) {
            base = uri;
        } else if (uri.getAuthority().equals("mms") && t.table.equals("addr")) {
            base = Uri.parse("content://mms/addr");
        } else if (uri.getPathSegments().isEmpty()) {
            base = Uri.parse("content://" + uri.getAuthority());
        } else {
            base = Uri.parse("content://" + uri.getAuthority() + "/" + uri.getPathSegments().get(0));
        }
        Uri result = id < 0 ? null : ContentUris.withAppendedId(base, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        addColumns(t.table, values.keySet());
        int count = db.update(t.table, values, and(t.where, selection), args(t, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // Deleting raw contacts here removes the rows and their data rows outright. Android's
        // contacts provider instead marks them deleted unless the caller is a sync adapter.
        if (t.table.equals("raw_contacts")) {
            db.delete("data", and(t.where == null ? null : "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + t.where + ")",
                    selection == null ? null : "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")"), args(t, selectionArgs));
        }
        int count = db.delete(t.table, and(t.where, selection), args(t, selectionArgs));
        notifyChange(uri);
        return count;
    }

    /** Tells observers of the URI; any change of contacts data changes the aggregated contacts. */
    private void notifyChange(Uri uri) {
        if (uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (uri.getAuthority().equals("com.android.contacts")) {
                getContext().getContentResolver().notifyChange(Uri.parse("content://com.android.contacts/contacts"), null);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // This always gives null, unlike Android's providers, which give a MIME type for the URIs
        // they serve.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = partFile(ContentUris.parseId(uri));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private File partFile(long id) {
        return new File(getContext().getCacheDir(), "mms_parts/PART_" + id);
    }

    private void addColumns(String table, Set<String> columns) {
        Set<String> known = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                known.add(c.getString(1));
            }
        }
        for (String column : columns) {
            if (!known.contains(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column.replace("\"", "") + "\"");
            }
        }
    }
}
