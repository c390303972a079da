/*
 * Builds mail messages that mirror SMS and call log entries, and prepares an IMAPS session that
 * authenticates with an OAuth token. Each message gets a Message-ID hashed from date, number and
 * type, so the same entry always yields the same ID. Each also gets a References header that
 * combines a per-process random value with the number. Phone numbers become the local parts of
 * placeholder addresses through sanitize and encodeLocal, and the user's own address fills the
 * other side depending on direction. Both builders catch every exception and return null instead.
 */
package com.melnozo.model.utils;

import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.melnozo.model.items.calls.Call;
import com.melnozo.model.items.sms.Sms;
import com.melnozo.model.utils.oauth.OAuth2Authenticator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mailing functions
 */
public class MailHelper {
    public static final String TAG = "MLOG: " + MailHelper.class.getSimpleName();

    /**
     * The hex hash fills the local part of the Message-ID.
     */
    private static final String MSG_ID_TEMPLATE = "<%s@melnozo.local>";
    private static final String REFERENCE_UID_TEMPLATE = "<%s.%s@santabackup.local>";
    /**
     * Appended to the encoded phone number to form a placeholder address.
     */
    private static final String UNKNOWN_EMAIL = "@unknown.email";
    private static final String REFERENCES = "References";
    private static final String MESSAGE_ID = "Message-ID";
    /**
     * Characters allowed between dots in an unquoted local part: printable ASCII minus the listed
     * specials, which include the dot, backslash and double quote.
     */
    private static final BitSet ATEXT_CHARS = initChars("()<>@.,;:\\\"[]");
    /**
     * Drawn once when the class loads, so every message built in one process shares it, while a
     * restart draws a new value.
     */
    private static final String referenceUid = generateReferenceValue();

    /**
     * Creates a new Session rather than the shared default. SASL XOAUTH2 is turned on for imaps,
     * and the token is stored under OAuth2Authenticator's token property key.
     */
    public static Session getSession(String oauthToken) {
        Properties props = new Properties();
        props.put("mail.imaps.sasl.enable", "true");
        props.put("mail.imaps.sasl.mechanisms", "XOAUTH2");
        props.put(OAuth2Authenticator.OAUTH_TOKEN_PROP, oauthToken);
        Session session = Session.getInstance(props);
        session.setDebug(false);
        return session;
    }

    /**
     * Creates a message-holding folder named str under parent. Returns false both when the create
     * call reports failure and when any exception occurs.
     */
    public static boolean createIMAPFolder(Folder parent, String str) {
        boolean isCreated = false;
        try {
            Folder newFolder = parent.getFolder(str);
            isCreated = newFolder.create(Folder.HOLDS_MESSAGES);
            Log.d(TAG, "IMAP Folder created : " + isCreated);
        } catch (Exception ex) {
            Log.d(TAG, "Error creating IMAP folder: " + Log.getStackTraceString(ex));
        }
        return isCreated;
    }
    public static Message getMessageFromSMS(Sms sms, Session session, String email) {
        Message msg = null;
        try {
            // The same date, phone and type always give the same ID, so building a message for one
            // SMS twice yields identical Message-IDs.
            String msg_id = createMessageId(new Date(sms.getDate()), sms.getPhone(), sms.getType());

            // Any failure gives null, so callers never send a partly built message.
            msg = new CustomIdMessage(session, msg_id);
            // The number stands in for a missing name only in the subject. The address below adds
            // a display name only when a name exists.
            String name = sms.getName()!=null ? sms.getName() : sms.getPhone();
            msg.setSentDate(new Date(sms.getDate()));
            msg.setSubject("Message with " + name);
            InternetAddress address = null;
            if (sms.getName() != null) {
                // For example, phone 12345 stays bare and gives 12345 plus the placeholder domain,
                // while a number with spaces or parentheses is quoted first.
                address = new InternetAddress(MailHelper.encodeLocal(sms.getPhone()) + MailHelper.UNKNOWN_EMAIL, sms.getName()) ;
            } else {
                address = new InternetAddress(MailHelper.encodeLocal(sms.getPhone()) + MailHelper.UNKNOWN_EMAIL) ;
            }
            // A sent SMS makes the user the sender; every other type is treated as received.
            if (sms.getType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
                msg.setFrom(new InternetAddress(email));
                msg.setRecipient(Message.RecipientType.TO, address);
            } else {
                msg.setFrom(address);
                msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            }
            // All messages for the same number within one process share this References value.
            msg.setHeader(REFERENCES,
                    String.format(REFERENCE_UID_TEMPLATE, referenceUid, sms.getPhone()));
            msg.setText(sms.getBody());
            // saveChanges runs updateMessageID, which CustomIdMessage overrides to keep the hashed
            // ID.
            msg.saveChanges();
        } catch (Exception e) {
            Log.d(TAG, "Error create mail message: " + Log.getStackTraceString(e));
            msg = null;
        }
        return msg;
    }

    public static Message getMessageFromCall(Call call, Session session, String email) {
        Message msg = null;
        try {
            // Hashed like the SMS case, with the call type in place of the SMS type.
            String msg_id = createMessageId(new Date(call.getDate()), call.getNumber(), call.getCallType());

            msg = new CustomIdMessage(session, msg_id);
            String name = call.getName();
            // Unlike the SMS case, an empty name also falls back to the number, though again only
            // for the subject.
            if (name == null || name.isEmpty()) {
                name = call.getNumber();
            }
            msg.setSubject("Call with " + name);
            msg.setSentDate(new Date(call.getDate()));
            InternetAddress address = null;
            if (call.getName() != null) {
                address = new InternetAddress(MailHelper.encodeLocal(call.getNumber()) + MailHelper.UNKNOWN_EMAIL, call.getName()) ;
            } else {
                address = new InternetAddress(MailHelper.encodeLocal(call.getNumber()) + MailHelper.UNKNOWN_EMAIL) ;
            }

            // Only outgoing calls make the user the sender. Missed calls and all other types take
            // the received direction and differ only in their label.
            String callType = "incoming call";
            if (call.getCallType() ==  CallLog.Calls.OUTGOING_TYPE) {
                callType = "outgoing call";
                msg.setFrom(new InternetAddress(email));
                msg.setRecipient(Message.RecipientType.TO, address);
            } else if (call.getCallType() == CallLog.Calls.MISSED_TYPE) {
                callType = "missed call";
                msg.setFrom(address);
                msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            } else { // INCOMING, REJECTED, BLOCKED ...
                msg.setFrom(address);
                msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            }
            msg.setHeader(REFERENCES,
                    String.format(REFERENCE_UID_TEMPLATE, referenceUid, call.getNumber()));
            // Example: duration 3725 gives "01:02:05 (3725 s), outgoing call" for an outgoing
            // call.
            msg.setText(formattedCallDuration(call.getDuration()) + " (" + call.getDuration()+ " s)" + ", " + callType);
            msg.saveChanges();
        } catch (Exception e) {
            Log.d(TAG, "Error create mail message: " + Log.getStackTraceString(e));
            msg = null;
        }
        return msg;
    }

   /**
    * MimeMessage that keeps a caller-chosen Message-ID instead of generating one when its headers
    * are updated.
    */
   static class CustomIdMessage extends MimeMessage {

       private String msgId;

       public CustomIdMessage(Session session, String msg_id) {
           super(session);
           msgId = msg_id;
       }

       /**
        * MimeMessage calls this while saving changes, so writing msgId here replaces the ID it
        * would otherwise generate.
        */
       @Override
       protected void updateMessageID() throws MessagingException {
           setHeader(MESSAGE_ID, msgId);
       }
   }

    /**
     * Hours are not wrapped at 24: 90061 seconds gives 25:01:01.
     */
    private static String formattedCallDuration(long duration) {
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                duration / 3600,
                duration % 3600 / 60,
                duration % 3600 % 60);
    }

    /**
     * Builds a 24-character string of random digits and lowercase letters.
     */
    private static String generateReferenceValue() {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 24; i++) {
            // Generate a base-36 character
            sb.append(Integer.toString(random.nextInt(35), 36));
        }
       return sb.toString();
    }

    /**
     * Hashes the decimal millisecond timestamp, the address and the type with MD5, then writes the
     * 16 digest bytes as 32 lowercase hex digits inside the template. A null address is hashed as
     * "local". Encoding and algorithm errors are rethrown unchecked.
     */
    private static String createMessageId(Date messageIdDate, String address, int smsType) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            if (address == null) {
                address = "local";
            }
            md.update(Long.toString(messageIdDate.getTime()).getBytes("UTF-8"));
            md.update(address.getBytes("UTF-8"));
            md.update(Integer.toString(smsType).getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // b & 0xff widens each byte to 0 through 255, so it always prints as exactly two
                // hex digits.
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return String.format(Locale.ENGLISH, MSG_ID_TEMPLATE, sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes ASCII control characters, code points 0 to 31 and 127; null stays null.
     */
    public static String sanitize(String aCharSequence) {
        if (aCharSequence != null) {
            return aCharSequence.replaceAll("\\p{Cntrl}", "");
        } else {
            return null;
        }
    }

    /**
     * Strips control characters first, then returns the value bare or quoted. For example, ab.cd
     * stays as is, while a b becomes quoted.
     */
    public static String encodeLocal(String value) {
        return (value != null) ? MailHelper.encodeAddressLocalPart(MailHelper.sanitize(value)) : null;
    }

    /**
     * True only for non-empty text built from ATEXT_CHARS with no leading, trailing or doubled
     * dot. For example, a..b, .a and a. all fail, as does any space or character above 126, since
     * the BitSet never sets those.
     */
    private static boolean isDotAtomText(String str) {
        boolean rc = false;
        // Starting with a dot makes a leading dot count as a doubled one.
        char last = '.';
        int len = str.length();
        if (len != 0) {
            for (int i = 0; i < len; i++) {
                char ch = str.charAt(i);
                if (ch == '.') {
                    if (last == '.' || i == len - 1) {
                        return false;
                    }
                } else if (!ATEXT_CHARS.get(ch)) {
                    return false;
                }
                last = ch;
            }
            rc = true;
        }
        return rc;
    }

    /**
     * Puts a backslash before each backslash and double quote, then wraps the whole string in
     * double quotes, so a"b becomes "a\"b".
     */
    private static String quote(String str) {
        String rc = str.replaceAll("[\\\\\"]", "\\\\$0");
        return "\"" + rc + "\"";
    }

    public static String encodeAddressLocalPart(String localPart) {
        return isDotAtomText(localPart) ? localPart : quote(localPart);
    }

    /**
     * Sets every printable ASCII code from 33 to 126 except the given specials, leaving space and
     * everything above 126 clear.
     */
    private static BitSet initChars(String specials) {
        BitSet bs = new BitSet(128);
        for (char ch = 33; ch < 127; ch++) {
            if (specials.indexOf(ch) == -1)
                bs.set(ch);
        }
        return bs;
    }
}
