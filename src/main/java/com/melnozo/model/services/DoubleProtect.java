/*
 * Copies calls and text messages into a Gmail IMAP folder as mail messages, authenticating with
 * the OAuth2 user and token stored in SharedPreferences. The constructor reads those values and
 * builds a mail session. init(type) must then connect and open the folder named by type; after
 * that, doubleProtectCall and doubleProtectSMS turn each item into a Message via MailHelper and
 * append it, and close ends the folder and store. The token, session and folder are shared state
 * that init sets or replaces.
 */
package com.melnozo.model.services;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melnozo.model.items.calls.Call;
import com.melnozo.model.items.sms.Sms;
import com.melnozo.model.utils.MailHelper;
import com.melnozo.model.utils.oauth.OAuth2Authenticator;
import com.melnozo.model.utils.oauth.OAuth2TokenManager;
import com.melnozo.model.utils.oauth.OAuth2TokenUpdateException;
import com.sun.mail.imap.IMAPStore;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;

public class DoubleProtect extends Thread {

    public static final String TAG = "MLOG: " + DoubleProtect.class.getSimpleName();

    public static final String CALLS_FOLDER = "Santa Calls";
    public static final String MESSAGE_FOLDER = "Santa Messages";

    private String type;
    private String token;

    private OAuth2TokenManager tokenHelper;

    private SharedPreferences preferences;

    private Session session;
    private String name;

    private Folder folder;

    public DoubleProtect(SharedPreferences preferences, Context context) {
        this.preferences = preferences;
        // Both values are null when the preference is missing.
        name = preferences.getString(OAuth2TokenManager.OAUTH2_USER, null);
        token = preferences.getString(OAuth2TokenManager.OAUTH2_TOKEN, null);
        tokenHelper = new OAuth2TokenManager(AccountManager.get(context));

        session = MailHelper.getSession(token);
    }

    public void doubleProtectCall(Call call) {
        Message message = MailHelper.getMessageFromCall(call, session, name);
        if (message != null) {
            addMessage(message);
        }
    }

    public void doubleProtectSMS(Sms sms) {
        Message message = MailHelper.getMessageFromSMS(sms, session, name);
        if (message != null) {
            addMessage(message);
        }
    }

    public void init(String type) {

        this.type = type;
        Log.d(TAG, "Imap handling thread running");

        OAuth2Authenticator.initialize();

        try {
            // On an authentication failure the token is refreshed once, saved, the session rebuilt
            // and the connection retried. If the refresh or the retry fails, folder stays unset
            // and addMessage drops later messages.
            connectToImap();
        } catch (AuthenticationFailedException e) {
            Log.d(TAG, "Warning : Authentication failed. Try refresh token.");

            try {
                token = tokenHelper.refreshOAuth2Token(name, token);
                // The refreshed token is written with commit, which is synchronous, before the
                // retry, so a DoubleProtect built later from the same preferences starts with it.
                preferences.edit().putString(OAuth2TokenManager.OAUTH2_TOKEN, token).commit();
                session = MailHelper.getSession(token);
                connectToImap();
            } catch (OAuth2TokenUpdateException e1) {
                Log.d(TAG, "Error refresh token:\n" + Log.getStackTraceString(e1));
            } catch (MessagingException e1) {
                Log.d(TAG, "Error :\n" + Log.getStackTraceString(e1));
            }

        } catch (Exception e) {
            Log.e(TAG, "Error :\n" + Log.getStackTraceString(e));
        }
    }

    private void connectToImap() throws MessagingException {

        // Connects to Gmail's IMAP server on port 993, the IMAP-over-SSL port, as the stored user.
        IMAPStore imapStore = OAuth2Authenticator.connectToImap(session, "imap.gmail.com", 993, name);
        Log.d(TAG, "Gmail connected " + imapStore.isConnected());

        Folder rootFolder = imapStore.getDefaultFolder();

        folder = rootFolder.getFolder(type);

        // A missing folder is created under the root and then looked up again, so that folder
        // refers to the folder that now exists before it is opened.
        if (!folder.exists()) {
            MailHelper.createIMAPFolder(rootFolder, type);
            folder = rootFolder.getFolder(type);
        }

        folder.open(Folder.READ_WRITE);
    }

    public void close() {
        try {
            // Closing happens only for an open folder. close(true) expunges messages flagged as
            // deleted, and then the store connection is closed.
            if (folder != null && folder.isOpen()) {
                folder.close(true);
                folder.getStore().close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Append failures are logged and dropped, so callers cannot tell whether the message was
     * stored. Without a connection from init, messages are dropped the same way.
     */
    public void addMessage(Message message) {
        try {
            if (folder != null) {
                folder.appendMessages(new Message[]{message});
            }
        } catch (MessagingException e) {
            Log.d(TAG, "Error append message: " + Log.getStackTraceString(e));
        }
    }
}
