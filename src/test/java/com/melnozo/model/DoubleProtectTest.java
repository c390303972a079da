/*
 * Checks the mail copy of calls and messages made when double protection is on. For each test a
 * fresh IMAPS server is started in setUp and stopped in tearDown, the preferences carry a mail
 * user and token, and a backup of messages and calls is run. Mails are read straight from the
 * server's folders and compared as text. The tests cover one mail per item with no duplicates on a
 * second backup, the replacement of a stale token, and keeping the local backup when the server is
 * down.
 */
package com.melnozo.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melnozo.application.TestSupport;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.calls.Calls;
import com.melnozo.model.items.sms.Messages;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.BackupParams;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.tasks.Scheduler;
import com.melnozo.model.tasks.TaskStatuses;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Double protection against a local IMAP server with XOAUTH2; the test JVM's hosts file points
 * the code's mail host at it. Started behind the premium gate: the settings carry double
 * protection, as a paid backup would. The JDK's TLS serves both ends, as the test server's TLS
 * set-up is not one that Robolectric's Conscrypt accepts.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DoubleProtectTest {

    private static final String USER = "me@gmail.com";

    private GreenMail server;
    private GreenMailUser user;
    private ContentResolver cr;

    @Before
    public void setUp() {
        TestSupport.registerProviders();
        cr = TestSupport.app().getContentResolver();
        server = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        server.start();
        user = server.setUser(USER, USER, "token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores the mail user and token in the default shared preferences with commit, which writes
     * before returning, so the backup can read them at once. The same preferences object is
     * returned so that a test can read what the backup stores back.
     */
    private SharedPreferences preferences(String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        preferences.edit().putString("oauth2_user", USER).putString("oauth2_token", token).commit();
        return preferences;
    }

    private void insertCallsAndSms() {
        // The first message's number belongs to a contact, the second's to nobody.
        long rawId = android.content.ContentUris.parseId(cr.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // Bea is a raw contact with a name row and a phone row for 5550003, the number of the
        // first SMS.
        for (String[] data : new String[][]{{"vnd.android.cursor.item/name", "Bea"}, {"vnd.android.cursor.item/phone_v2", "5550003"}}) {
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", rawId);
            values.put("mimetype", data[0]);
            values.put("data1", data[1]);
            cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
        }
        // Each call is {number, cached name, type}. The type also sets the date, 1000 ms for type
        // 1 and 2000 ms for type 2, and both calls last 3725 s.
        String[][] calls = {{"5550001", "Ann", "1"}, {"5550002", null, "2"}};
        for (String[] c : calls) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, c[0]);
            values.put(CallLog.Calls.CACHED_NAME, c[1]);
            values.put(CallLog.Calls.TYPE, Integer.parseInt(c[2]));
            values.put(CallLog.Calls.DATE, 1000L * Integer.parseInt(c[2]));
            values.put(CallLog.Calls.DURATION, 3725L);
            cr.insert(CallLog.Calls.CONTENT_URI, values);
        }
        String[][] sms = {{"5550003", "1", "Hello"}, {"5550004", "2", "Bye"}};
        for (String[] s : sms) {
            ContentValues values = new ContentValues();
            values.put("address", s[0]);
            values.put("type", Integer.parseInt(s[1]));
            values.put("date", 5000L);
            values.put("body", s[2]);
            cr.insert(Uri.parse("content://sms"), values);
        }
    }

    /**
     * Runs one backup of messages and calls with double protection on in its settings and requires
     * SUCCESS. As a result, the unreachable-server test also shows that a mail failure does not
     * fail the task.
     */
    private void backup() {
        StorageSettings settings = TestSupport.settings();
        settings.setDoubleProtect(true);
        BackupTask task = new BackupTask(TestSupport.device(ItemTypes.DATA, new Messages(), new Calls()),
                new BackupParams(TestSupport.storage(), settings, new Scheduler(ScheduleOptions.NOT_SCHEDULED, 0, 0, 0)),
                Locations.DEVICE_STORAGE);
        task.run();
        assertEquals(TaskStatuses.SUCCESS, task.getLastStatus());
    }

    /**
     * Reads a folder on the server side without going through IMAP. Each mail is formatted as its
     * subject, first sender -> first recipient, and trimmed content, so tests compare plain
     * strings.
     */
    private List<String> mails(String folderName) throws Exception {
        List<String> result = new ArrayList<>();
        MailFolder folder = server.getManagers().getImapHostManager().getFolder(user, folderName);
        for (StoredMessage message : folder.getMessages()) {
            jakarta.mail.internet.MimeMessage mime = message.getMimeMessage();
            result.add(mime.getSubject() + " | " + mime.getFrom()[0] + " -> " + mime.getAllRecipients()[0]
                    + " | " + String.valueOf(mime.getContent()).trim());
        }
        return result;
    }

    @Test
    public void callsAndMessagesAreMailedOnceEach() throws Exception {
        preferences("token-1");
        insertCallsAndSms();

        backup();
        List<String> calls = mails("Santa Calls");
        List<String> messages = mails("Santa Messages");
        // The duration of 3725 s is shown as 01:02:05, since 3725 = 3600 + 2*60 + 5. An incoming
        // call or received message is sent from the other party to the user; the outgoing or sent
        // case is reversed. Ann's name comes from the cached name on the call row and Bea's from
        // the contact, while unnamed numbers show the bare number with an unknown.email address.
        assertEquals(List.of(
                "Call with Ann | Ann <5550001@unknown.email> -> me@gmail.com | 01:02:05 (3725 s), incoming call",
                "Call with 5550002 | me@gmail.com -> 5550002@unknown.email | 01:02:05 (3725 s), outgoing call"), calls);
        assertEquals(List.of(
                "Message with Bea | Bea <5550003@unknown.email> -> me@gmail.com | Hello",
                "Message with 5550004 | me@gmail.com -> 5550004@unknown.email | Bye"), messages);

        // A second backup over the same data must leave both folders exactly as they were, so
        // nothing is mailed twice.
        backup();
        assertEquals(calls, mails("Santa Calls"));
        assertEquals(messages, mails("Santa Messages"));
    }

    @Test
    public void aStaleTokenIsRefreshedAndStored() throws Exception {
        SharedPreferences preferences = preferences("stale");
        // The server now accepts only token-2 while the preferences still hold "stale", so the
        // first login fails. The account manager holds token-2 for the mail scope under the user's
        // account.
        user.setPassword("token-2");
        AccountManager accounts = AccountManager.get(TestSupport.app());
        Account account = new Account(USER, "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://mail.google.com/", "token-2");
        insertCallsAndSms();

        backup();
        // The fresh token is written back to the preferences, and both folders receive both mails.
        assertEquals("token-2", preferences.getString("oauth2_token", null));
        assertEquals(2, mails("Santa Calls").size());
        assertEquals(2, mails("Santa Messages").size());
    }

    @Test
    public void theBackupIsKeptWhenTheMailServerCannotBeReached() throws Exception {
        // With the server stopped before the backup, every mail attempt fails, yet backup() still
        // asserts SUCCESS and the local files are checked next.
        server.stop();
        preferences("token-1");
        insertCallsAndSms();

        backup();
        assertTrue(new java.io.File(TestSupport.storage().getPath(), "Data/Call/Call").isFile());
        assertTrue(new java.io.File(TestSupport.storage().getPath(), "Data/sms/sms").isFile());
    }
}
