/*
 * Backs up the call log into an archive under the destination storage and restores it from there.
 * Protect reads the calls through CallLogService and serializes them to a temporary XML file in
 * the external cache. It stores that XML in the archive only when the entry is new or differs byte
 * for byte. Restore reads the archived XML back into a CallList, then replaces every call on the
 * device. Failures surface as RuntimeException carrying a code string such as
 * "error.file.not.found".
 */
package com.melnozo.model.items.calls;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melnozo.model.items.AbstractItemProtection;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.services.CallLogService;
import com.melnozo.model.services.DoubleProtect;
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

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class CallsProtection extends AbstractItemProtection {
    public final static String TAG = "MLOG: " + CallsProtection.class.getSimpleName();

    public CallsProtection() {
        super();
    }

    @Override
    public void protect(Item item, File destinationStorage, StorageSettings settings) throws CancelProtectException {
        if (destinationStorage == null) throw new RuntimeException("error.file.not.found");
        if (settings.getContext() == null) throw new RuntimeException("error.context.not.found");
        Log.d(TAG, "CallsProtection.protect " + destinationStorage.getPath());

        CallLogService callLogService = new CallLogService(settings.getContext());

        // The temporary XML sits in the external cache under the same name on every run, and it is
        // deleted once the archive step ends.
        String xmlTmpPath = settings.getContext().getExternalCacheDir() + "/" + ItemTypes.CALL.toString() + ".xml";

        LocalFile xml = new LocalFile(xmlTmpPath);

        if (!destinationStorage.exists()) destinationStorage.createDirectory();

        DoubleProtect dp = null;
        // When double protection is on, DoubleProtect is set up on the calls folder and passed to
        // the reader; otherwise null is passed.
        if (settings.isDoubleProtect()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.getContext().getApplicationContext());
            dp = new DoubleProtect(preferences, settings.getContext());
            dp.init(DoubleProtect.CALLS_FOLDER);
        }
        CallList list;
        try {
            list = callLogService.getCallsList(item, dp);
        } finally {
            // Closed right after the calls are read, or fail to be, and only if it was opened,
            // before anything is written.
            if (dp != null) dp.close();
        }

        // A null or empty list writes nothing, creates no archive and skips the cancel check
        // below.
        if (list != null && list.getCallList().size() > 0) {
            String archivePath = destinationStorage.getPath() + "/" + ItemTypes.CALL.toString();
            Archive destination = new Archive(destinationStorage.createFile(archivePath));

            try {
                Persister persister = new Persister();
                try (OutputStream os = xml.getWriteStream()) {
                    persister.write(list, os);
                } catch (Exception e) {
                    throw new RuntimeException("error.file.serialize.failed", e);
                }

                FileInArchive otherData = new FileInArchive(destination, xml, ItemTypes.CALL, ".xml");
                // The entry is written only when it is missing or its bytes differ from the fresh
                // XML, so an unchanged call log leaves the archive as it was.
                if (!otherData.exists()) {
                    otherData.createFile();
                } else {
                    BinaryFilesCompare fc = new BinaryFilesCompare();
                    try {
                        boolean equals = fc.compareExactly(otherData.getInputStream(), xml.getReadStream());
                        if (!equals) {
                            otherData.createFile();
                        }
                    } catch (IOException e) {
                        throw new RuntimeException("error.file.not.found", e);
                    }
                }
            } finally {
                // This runs even when serialization or comparison throws, so the temporary XML is
                // removed and the archive closed on every path.
                xml.delete();
                destination.close();
            }

            // Cancellation is checked only after the archive is written and closed, so a cancelled
            // run still leaves its output behind.
            if (item.isCancel()) throw new CancelProtectException();
        }
    }


    @Override
    public void restore(Item item, File storage, StorageSettings settings) {
        if (storage == null) throw new RuntimeException("error.file.not.found");
        if (settings.getContext() == null) throw new RuntimeException("error.context.not.found");
        Log.d(TAG, "CallsProtection.restore " + storage.getPath());

        Serializer serializer = new Persister();
        CallList list = new CallList();

        File otherDataZip = Utilities.search(ItemTypes.CALL, storage);
        Archive otherDataZipArchive = new Archive(getStorageFile(otherDataZip, ItemTypes.CALL));
        FileInArchive otherData = new FileInArchive(otherDataZipArchive, null, item.getType(), ".xml");
        try {
            // Any read or parse failure is rethrown as a deserialize error before the device's
            // calls are touched.
            serializer.read(list, otherData.getInputStream());
        } catch (Exception e) {
            throw new RuntimeException("error.file.deserialize.failed", e);
        } finally {
            otherDataZipArchive.close();
        }
        CallLogService callLogService = new CallLogService(settings.getContext());

        // Existing calls are deleted only after the backup has been parsed, and then the parsed
        // list is written; in the other order an unreadable archive would leave no calls.
        callLogService.deleteAllCalls();
        callLogService.setCallsList(list, item);
    }
}
