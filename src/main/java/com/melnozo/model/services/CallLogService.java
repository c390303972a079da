/*
 * Reads, restores and wipes the device call log through ContentResolver. getCallsList walks every
 * call in ascending _ID order into a CallList. When a DoubleProtect is given, it also forwards
 * each call whose id exceeds the last forwarded id kept in BackupItems, and then saves that mark
 * to a cache-directory file. setCallsList inserts each call back as a new row. Both report
 * progress from 0 to 100 to an optional ProgressObservable.
 */
package com.melnozo.model.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.calls.Call;
import com.melnozo.model.items.calls.CallList;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.utils.BackupItems;

public class CallLogService {

    public static final String TAG = "MLOG: " + CallLogService.class.getSimpleName();

    private Context context;

    public CallLogService(Context context) {
        this.context = context;
    }

    public CallList getCallsList(ProgressObservable progressObservable, DoubleProtect imapProtect) {

        CallList callList = new CallList();

        ContentResolver cr = context.getContentResolver();
        // Ascending _ID order means lastProtected only grows as the loop runs. For example, with a
        // stored mark of 40 and rows 38 to 42, rows 41 and 42 are forwarded and the mark becomes
        // 42, so the next run starts after them.
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls._ID + " asc");

        int progress = 0;

        if (cursor != null) {
            int callCount = cursor.getCount();

            int counter = 1;

            BackupItems backupItems = BackupItems.getInstance();
            long lastProtected = backupItems.getLastDoubleProtectCall();
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    int numberType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
                    String numberLabel = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    int isNew = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

                    Call call = new Call(id, name, number, numberType, callType, date, duration, isNew);

                    callList.addCall(call);

                    if (imapProtect != null && call.getId() > lastProtected) {
                        imapProtect.doubleProtectCall(call);
                        lastProtected = call.getId();
                    }
                    if (progressObservable != null) {

                        // Computes the integer percent of rows done and reports it only when it
                        // rises. With 3 calls the values are 33, 66 and 100; with 300 calls the
                        // first two rows give 0 and are not sent. callCount is above zero whenever
                        // this line runs, since a row was just read.
                        int p = counter++ * 100 / callCount;
                        if (p > progress) {
                            progress = p;
                            progressObservable.notifyProgressObservers(progress);
                        }
                    }
                }
            } finally {
                cursor.close();
            }

            // The mark is saved even when imapProtect is null, in which case it is written back
            // unchanged.
            backupItems.setLastDoubleProtectCall(lastProtected);
            backupItems.save(new LocalFile(context.getCacheDir().getPath() + "/" + BackupItems.BACKUP_ITEMS_FILE));
        }

        // Covers the cases where no percent reached 100, such as a null cursor or an empty log, so
        // observers always end at 100.
        if (progressObservable != null && progress < 100) {
            progressObservable.notifyProgressObservers(100);
        }

        return callList;
    }

    public void setCallsList(CallList callList, ProgressObservable progressObservable) {

        ContentResolver cr = context.getContentResolver();

        int callCount = callList.getCallList().size();
        int counter = 1;
        int progress = 0;

        for (Call call : callList.getCallList()) {

            ContentValues values = new ContentValues();

            values.put(CallLog.Calls.NUMBER, call.getNumber());
            values.put(CallLog.Calls.TYPE, call.getCallType());
            values.put(CallLog.Calls.DATE, call.getDate());
            values.put(CallLog.Calls.DURATION, call.getDuration());
            values.put(CallLog.Calls.NEW, call.getNew());
            // The cached name and number type are written only when a name is present. The number
            // label read by getCallsList is not restored.
            if (call.getName() != null) {
                values.put(CallLog.Calls.CACHED_NAME, call.getName());
                values.put(CallLog.Calls.CACHED_NUMBER_TYPE, call.getNumberType());
            }

            // Each call becomes a new row with no check against existing entries, so restoring the
            // same list twice stores every call twice.
            cr.insert(CallLog.Calls.CONTENT_URI, values);

            if (progressObservable != null) {
                int p = counter++ * 100 / callCount;
                if (p > progress) {
                    progress = p;
                    progressObservable.notifyProgressObservers(progress);
                }
            }
        }

        if (progressObservable != null) {
            progressObservable.notifyProgressObservers(100);
        }
    }

    public void deleteAllCalls() {
        ContentResolver cr = context.getContentResolver();
        // A null selection matches every row, so the whole call log is deleted.
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
    }

}
