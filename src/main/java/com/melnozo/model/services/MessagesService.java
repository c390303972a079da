/*
 * Reads SMS and MMS rows from the Android telephony content providers into a MessageList, writes
 * such a list back as new rows, and deletes all messages. On backup, getMessageList walks the SMS
 * cursor and then the MMS cursor, and fills each MMS through retrieveMmsAddress and
 * retrieveMmsParts, which also copies image parts into a folder. On restore, setMessageList
 * inserts the SMS rows, then gets a thread id for each MMS from its "to" recipients and inserts
 * the MMS row, its parts and its addresses; addMmsPart streams image bytes back from the folder.
 * Across backup runs the only shared state is the last double-protected SMS id, kept in the
 * BackupItems singleton and saved to the cache directory.
 */
package com.melnozo.model.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.melnozo.model.items.Cancelable;
import com.melnozo.model.items.ProgressObservable;
import com.melnozo.model.items.sms.MessageList;
import com.melnozo.model.items.sms.Mms;
import com.melnozo.model.items.sms.MmsAddress;
import com.melnozo.model.items.sms.MmsPart;
import com.melnozo.model.items.sms.Sms;
import com.melnozo.model.storage.File;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.tasks.CancelProtectException;
import com.melnozo.model.utils.BackupItems;
import com.melnozo.model.utils.PersonLookup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MessagesService {
	
	public static final String TAG = "MLOG: " + MessagesService.class.getSimpleName();
	
	private static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	private static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	private static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms/conversations/");
	/**
	 * The part and addr tables sit under the mms authority and are filtered by their "mid" column,
	 * which holds the owning MMS _id.
	 */
	private static final Uri MMS_PART_CONTENT_URI = Uri.withAppendedPath(MMS_CONTENT_URI, "part");
	private static final Uri MMS_ADDR_CONTENT_URI = Uri.withAppendedPath(MMS_CONTENT_URI, "addr");
	
	private Context context;
	/**
	 * Turns an SMS address into the name and phone stored with each backed-up Sms.
	 */
	private PersonLookup personLookup;
	
	public MessagesService(Context context) {
		this.context = context;
		personLookup = new PersonLookup(context.getContentResolver());
	}
	
	/**
	 * Reports progress as an integer percent over SMS plus MMS count, checks cancel before each
	 * message and throws CancelProtectException, and hands each SMS whose id is above the stored
	 * mark to doubleProtect. Example: mark 10 and SMS ids 9, 11, 12 pass 11 and 12 on and leave
	 * the mark at 12. Image parts of MMS go to imageFolder as a side effect.
	 */
	public MessageList getMessageList(File imageFolder, ProgressObservable progress, DoubleProtect doubleProtect, Cancelable cancel) throws CancelProtectException {
		MessageList res = new MessageList();
				
		// count of messages
		int msgCount = 0;
		// Starts at 1 so that the last processed message yields exactly 100 percent.
		int i = 1;
		// The last percent sent; with no messages it stays 0, so the final step still reports 100.
		int p = 0;
		// Ascending _id order keeps lastProtected rising monotonically, so one stored mark is
		// enough to skip every SMS already protected.
		Cursor curSms = context.getContentResolver().query(SMS_CONTENT_URI, null, null, null, "_id asc");
		Cursor curMms = context.getContentResolver().query(MMS_CONTENT_URI, null, null, null, "_id asc");
		if (curSms != null && curSms.getCount() > 0) {
			msgCount = curSms.getCount();
		}
		if (curMms != null && curMms.getCount() > 0) {
			msgCount += curMms.getCount();
		}
		BackupItems backupItems = BackupItems.getInstance();
		long lastProtected = backupItems.getLastDoubleProtectMessage();
		if(curSms != null && curSms.getCount() > 0) {
			Log.d(TAG, "SMS count: " + curSms.getCount());
			Log.d(TAG, "SMS Columns: " + Arrays.toString(curSms.getColumnNames()));
			boolean hasData = curSms.moveToFirst();
			while(hasData) {
				if(cancel.isCancel()) {
					// Both cursors are closed here because the throw bypasses the close calls
					// below the loop.
					curSms.close();
					if (curMms != null) {
						curMms.close();
					}
					throw new CancelProtectException();
				}
				String address = getString(curSms, "address");
				// The lookup result supplies only the name and phone; the raw address column is
				// still stored as read.
				PersonLookup.Person person = personLookup.lookupPerson(address);
				Sms sms = new Sms(getLong(curSms, "_id"), 
						getInt(curSms, "type"), 
						getInt(curSms, "thread_id"), 
						getString(curSms, "address"), 
						getLong(curSms, "person"),
						getLong(curSms, "date"),
						0L,
						0L,
						getInt(curSms, "read"),
						getString(curSms, "subject"),
						getString(curSms, "body"),
						person.getName(),
						person.getPhone());
				res.addSms(sms);
				Log.d(TAG, "SMS last protected: " + lastProtected + "  SMS id " + sms.getId());
				// A null doubleProtect skips this step but lastProtected is still written back
				// unchanged.
				if(doubleProtect != null && sms.getId() > lastProtected) {
					doubleProtect.doubleProtectSMS(sms);
					lastProtected = sms.getId();
				}
				if(progress != null) {
					// Integer division; with 3 SMS and 1 MMS, msgCount is 4 and the reports are
					// 25, 50, 75 and 100.
					p = i*100 / msgCount;
					progress.notifyProgressObservers(p);
					i++;
				}
	            hasData = curSms.moveToNext();         
			}
		}
		if (curSms != null) {
			curSms.close();
		}
		// Updates the singleton now; it reaches disk only through the save call after the MMS
		// pass.
		backupItems.setLastDoubleProtectMessage(lastProtected);
		if(curMms != null && curMms.getCount() > 0) {
			Log.d(TAG, "MMS count: " + curMms.getCount());
			try {
				// Safe because the count was checked above; the do-while then reads the first row
				// before moving on.
				curMms.moveToFirst();
				do {
					if(cancel.isCancel()) {
						// The finally block below closes the MMS cursor on this path.
						throw new CancelProtectException();
					}
					int _id = getInt(curMms, "_id");
					Log.d(TAG, "MMS m_id = " + getString(curMms, "m_id"));
					Mms mms = new Mms(_id, 
							getInt(curMms, "thread_id"),
							getLong(curMms, "date"),
							getInt(curMms, "msg_box"),
							getInt(curMms, "read"),
							getString(curMms, "m_id"),
							getString(curMms, "sub"),
							getInt(curMms, "sub_cs"),
							getString(curMms, "ct_t"),
							getString(curMms, "ct_l"),
							getInt(curMms, "exp"),
							getString(curMms, "m_cls"),
							getInt(curMms, "m_type"),
							getInt(curMms, "v"),
							getInt(curMms, "m_size"),
							getInt(curMms, "pri"),
							getInt(curMms, "rr"),
							getInt(curMms, "rpt_a"),
							getInt(curMms, "resp_st"),
							getInt(curMms, "st"),
							getString(curMms, "tr_id"),
							getInt(curMms, "retr_st"),
							getString(curMms, "retr_txt"),
							getInt(curMms, "retr_txt_cs"),
							getInt(curMms, "read_status"),
							getInt(curMms, "ct_cls"),
							getString(curMms, "resp_txt"),
							getInt(curMms, "d_tm"),
							getInt(curMms, "d_rpt"));
					// Addresses and parts are queried per message by its _id before the message
					// joins the result.
					retrieveMmsAddress(_id, mms);
					retrieveMmsParts(_id, mms, imageFolder);
					res.addMms(mms);
					if(progress != null) {
						p = i*100 / msgCount;
						progress.notifyProgressObservers(p);
						i++;
					}
				} while (curMms.moveToNext());
			} finally {
				curMms.close();
			}
		} else if (curMms != null) {
			curMms.close();
		}
		// Persists BackupItems, including the new mark, to a file in the app cache directory.
		backupItems.save(new LocalFile(context.getCacheDir().getPath() + "/" + BackupItems.BACKUP_ITEMS_FILE));
		if(progress != null && p < 100) {
			progress.notifyProgressObservers(100);
		}
		return res;
	}
	
	public void deleteAllMessages() {
		int result = 0;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(SMS_CONTENT_URI, new String[] { "_id" }, null, null, null);
		try {
			while (c.moveToNext()) {
				String uri = "content://sms/" + c.getString(0);
				result += cr.delete(Uri.parse(uri), null, null);			}
		} catch (Exception e) {
			Log.e("Exception in delete Sms:", Log.getStackTraceString(e));
			if (result == 0) {
				result = -1;
			}
		}
		c.close();
		c = cr.query(MMS_CONTENT_URI, new String[] { "_id" }, null, null, null);
		try {
			while (c.moveToNext()) {
				String mmsId = c.getString(0);
				Cursor cPart = context.getContentResolver().query(MMS_PART_CONTENT_URI, 
						null, 
						"mid = " + mmsId, 
						null, 
						null);
				try {
					// One delete call is issued per part row found, each on the message-level part
					// URI.
					while (cPart.moveToNext()) {
						String uri = "content://mms/" + mmsId + "/part";
						result += cr.delete(Uri.parse(uri), null, null);			}
				} finally {
					cPart.close();
				}
				Cursor caddr = context.getContentResolver().query(MMS_ADDR_CONTENT_URI, 
						null, 
						"mid = " + mmsId, 
						null, 
						null);
				try {
					while (caddr.moveToNext()) {
						String uri = "content://mms/" + mmsId + "/addr";
						result += cr.delete(Uri.parse(uri), null, null);			}
				} finally {
					caddr.close();
				}
				
				// The message row is removed only after its parts and addresses.
				String uri = "content://mms/" + mmsId;
				result += cr.delete(Uri.parse(uri), null, null);			}
		} catch (Exception e) {
			Log.e("Exception in delete Sms:", Log.getStackTraceString(e));
		}
		c.close();
	}
	
	/**
	 * Inserts every item as a new row; the stored ids are not written, so the provider assigns
	 * fresh ones. Progress uses the same i*100/msgCount formula as the backup and ends with a
	 * final 100.
	 */
	public void setMessageList(MessageList messages, File imageFolder, ProgressObservable progress) {
		boolean smsChanged = false;
		int msgCount = messages.getSmsList().size() + messages.getMmsList().size();
		int i = 1;
		for(Sms sms : messages.getSmsList()) {
			Log.d(TAG, "set SMS " + sms.getId());
			ContentValues smsValues = new ContentValues();
			smsValues.put("type", sms.getType());
			// A draft keeps its saved thread_id; every other type is written with its address
			// instead.
			if(sms.getType().intValue() == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
				smsValues.put("thread_id", sms.getThreadId());
			} else {
				smsValues.put("address", sms.getAddress());
			}
			smsValues.put("date", sms.getDate());
			smsValues.put("read", sms.getRead());
			smsValues.put("subject", sms.getSubject());
			smsValues.put("body", sms.getBody());
			
		    context.getContentResolver().insert(SMS_CONTENT_URI, smsValues);
			smsChanged = true;
			if(progress != null) {
				progress.notifyProgressObservers(i*100/msgCount);
				i++;
			}
		}
		if(smsChanged) {
			// Runs once, and only when at least one SMS was inserted.
			context.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
		}
		Log.d(TAG, "MMS number: " + messages.getMmsList().size());
		for(Mms mms : messages.getMmsList()) {
			Log.d(TAG, "set MMS " + mms.get_id());
			Log.d(TAG, "recipientsMMS " + mms.getAddress().size());
			
			// A set, so a recipient listed twice counts once when the thread is resolved.
			Set<String> recipients = new HashSet<String>();
			for(MmsAddress addr : mms.getAddress()) {
				// 151 is the "to" address type
				if(addr.getType() == 151) {
					String address = addr.getAddress();
			
					// Example: "'Ann <+123>'" loses its quotes to become "Ann <+123>", and the
					// next step keeps only "+123", the text between the first "<" and the first
					// ">".
					if(address.startsWith("'")) {
				
						address = address.replace("'", "");
			
					}
		
					if(address.contains("<")) {
				
						address = address.substring(address.indexOf("<") + 1,address.indexOf(">"));
			
					}
				
			        recipients.add(address);
				}
        			}
			// Throws IllegalArgumentException when the provider returns no thread row, which
			// aborts the rest of the restore.
			int thread_id = getOrCreateThreadId(context, recipients);
			
			// A placeholder SMS with body "*." is inserted into the thread and deleted again once
			// the MMS row, its parts and its addresses are in.
			ContentValues dummyValues = new ContentValues();
	        dummyValues.put("thread_id", thread_id);
	        dummyValues.put("type", mms.getMsg_box());        
	        dummyValues.put("body", "*.");
			Uri dummySms = context.getContentResolver().insert(SMS_CONTENT_URI, dummyValues);
	        
			ContentValues mmsValues = new ContentValues();
			mmsValues.put("thread_id", thread_id);
			mmsValues.put("date", mms.getDate());
			mmsValues.put("msg_box", mms.getMsg_box());
			mmsValues.put("read", mms.getRead());
			mmsValues.put("m_id", mms.getM_id());
			mmsValues.put("sub", mms.getSub());
			mmsValues.put("sub_cs", mms.getSub_cs());
			mmsValues.put("ct_t", mms.getCt_t());
			mmsValues.put("ct_l", mms.getCt_l());
			mmsValues.put("exp", mms.getExp());
			mmsValues.put("m_cls", mms.getM_cls());
			mmsValues.put("m_type", mms.getM_type());
			mmsValues.put("v", mms.getV());
			// Zero-valued fields are left out so that the provider keeps its own default; pri, rr
			// and d_rpt are instead replaced by 129 when zero.
			if(mms.getM_size() != 0) {
				mmsValues.put("m_size", mms.getM_size());
			}
			mmsValues.put("pri", mms.getPri());
			if(mms.getPri() == 0) {
				mmsValues.put("pri", 129);
			}
			mmsValues.put("rr", mms.getRr());
			if(mms.getRr() == 0) {
				mmsValues.put("rr", 129);
			}
			if(mms.getRpt_a() != 0) {
				mmsValues.put("rpt_a", mms.getRpt_a());
			}
			if(mms.getResp_st() != 0) {
				mmsValues.put("resp_st", mms.getResp_st());
			}
			if(mms.getSt() != 0) {
				mmsValues.put("st", mms.getSt());
			}
			mmsValues.put("tr_id", mms.getTr_id());
			if(mms.getRetr_st() != 0) {
				mmsValues.put("retr_st", mms.getRetr_st());
			}
			mmsValues.put("retr_txt", mms.getRetr_txt());
			if(mms.getRetr_txt_cs() != 0) {
				mmsValues.put("retr_txt_cs", mms.getRetr_txt_cs());
			}
			if(mms.getRead_status() != 0) {
				mmsValues.put("read_status", mms.getRead_status());
			}
			if(mms.getCt_cls() != 0) {
				mmsValues.put("ct_cls", mms.getCt_cls());
			}
			mmsValues.put("resp_txt", mms.getResp_txt());
			if(mms.getD_tm() != 0) {
				mmsValues.put("d_tm", mms.getD_tm());
			}
			mmsValues.put("d_rpt", mms.getD_rpt());
			if(mms.getD_rpt() == 0) {
				mmsValues.put("d_rpt", 129);
			}
			
			Uri mmsUri = context.getContentResolver().insert(MMS_CONTENT_URI, mmsValues);
			// The provider's new id is the last path segment of the returned URI, and the part and
			// address inserts are keyed to it.
			String messageId = mmsUri.getLastPathSegment().trim();
			Log.d(TAG, "New MMS id " + messageId);
		
			for(MmsPart part : mms.getParts()) {
				addMmsPart(messageId, part, imageFolder);
			}
			
			for(MmsAddress addr : mms.getAddress()) {
				addMmsAddress(messageId, addr);
			}
			
			context.getContentResolver().delete(dummySms, null, null);
			if(progress != null) {
				progress.notifyProgressObservers(i*100/msgCount);
				i++;
			}
		}
		if(progress != null) {
			progress.notifyProgressObservers(100);
		}
	}
	
	/**
	 * Inserts the part row under the new message; for any "image/" type it then opens the file
	 * named by the last segment of the saved _data path inside imageFolder and copies it in
	 * 1024-byte chunks into the new part's output stream. A copy failure is logged and leaves the
	 * part row in place.
	 */
	private void addMmsPart(String messageId, MmsPart part, File imageFolder) {
		ContentValues mmsPartValues = new ContentValues();
		mmsPartValues.put("seq", part.getSeq());
		mmsPartValues.put("ct", part.getCt());
		mmsPartValues.put("name", part.getName());
		if(part.getChset() != 0) {
			mmsPartValues.put("chset", part.getChset());
		}
		mmsPartValues.put("cd", part.getCd());
		mmsPartValues.put("fn", part.getFn());
		mmsPartValues.put("cid", part.getCid());
		mmsPartValues.put("cl", part.getCl());
		if(part.getCtt_s() != 0) {
			mmsPartValues.put("ctt_s", part.getCtt_s());
		}
		mmsPartValues.put("ctt_t", part.getCtt_t());
		mmsPartValues.put("text", part.getText());
		
		Uri mmsPartUri = context.getContentResolver().insert(Uri.parse("content://mms/" + messageId + "/part"), mmsPartValues);
		
		if(part.getCt().startsWith("image/")) {
			String _data = part.get_data();
			// Example: a _data of "a/b/c.jpg" gives "c.jpg", the same name retrieveMmsParts used
			// when it wrote the file.
			String imageName = _data.substring(_data.lastIndexOf("/") + 1, _data.length());
			File imageFile = imageFolder.createFile(imageFolder.getPath() + "/" + imageName);
		    try (OutputStream os = context.getContentResolver().openOutputStream(mmsPartUri);
		    	InputStream is = imageFile.getReadStream()) {
		    	byte[] buffer = new byte[1024];
			    int len = 0;
			    while((len =is.read(buffer)) != -1) {
			    	os.write(buffer, 0, len);
			    }
			    os.flush();
		    } catch (IOException e) {
		    	Log.e(TAG, "Error add MMS part.\n" + Log.getStackTraceString(e));
		    } 
		}
	}
	
	/**
	 * contact_id is written only when non-zero; the inserted row's URI is returned.
	 */
	private Uri addMmsAddress(String messageId, MmsAddress address) {
		ContentValues addrValues = new ContentValues();
		addrValues.put("address", address.getAddress());
		addrValues.put("charset", address.getCharset());
		addrValues.put("type", address.getType());
		if(address.getContact_id() != 0) {
			addrValues.put("contact_id", address.getContact_id());
		}
		Uri addrUri = Uri.parse("content://mms/" + messageId + "/addr");
		return context.getContentResolver().insert(addrUri, addrValues);
	}
	
	private void retrieveMmsParts(long mmsId, Mms mms, File imageFolder) {
		Cursor cPart = context.getContentResolver().query(MMS_PART_CONTENT_URI, 
				null, 
				"mid = " + mmsId, 
				null, 
				null);
		if(!imageFolder.exists()) {
			imageFolder.createDirectory();
		}
		if (cPart.moveToFirst()) {
			do {
				String ct = getString(cPart, "ct");
				int _id = getInt(cPart, "_id");
				String _data = getString(cPart, "_data");
				MmsPart part = new MmsPart(_id,  
						getInt(cPart, "mid"), 
						getInt(cPart, "seq"), 
						ct, 
						getString(cPart, "name"),
						getInt(cPart, "chset"), 
						getString(cPart, "cd"), 
						getString(cPart, "fn"), 
						getString(cPart, "cid"), 
						getString(cPart, "cl"), 
						getInt(cPart, "ctt_s"), 
						getString(cPart, "ctt_t"),
						_data,
						getString(cPart, "text"));
				if ("image/jpeg".equals(ct)
						|| "image/bmp".equals(ct)
						|| "image/gif".equals(ct)
						|| "image/jpg".equals(ct)
						|| "image/png".equals(ct)) {
					String imageName = _data.substring(_data.lastIndexOf("/") + 1, _data.length());
					File imageFile = imageFolder.createFile(imageFolder.getPath() + "/" + imageName);
				    Uri partURI = Uri.parse("content://mms/part/" + _id);
				    InputStream is = null;
				    try {
				      is = context.getContentResolver().openInputStream(partURI);
				      try (OutputStream os = imageFile.getWriteStream()) {
				        byte[] buffer = new byte[1024];
				        int len = 0;
				        while((len =is.read(buffer)) != -1) {
				          os.write(buffer, 0, len);
				        }
				        os.flush();
				      }
				      // The input stream is not covered by try-with-resources, so it is closed
				      // here and again in the catch block.
				      is.close();
				    } catch (IOException e) {
				    	try {
				    		if(is != null) {
				    			is.close();
				    		}
				        } 
				    	catch (IOException e1) {}
				    	Log.d(TAG, "Error during retrieve Mms Image:\n" + Log.getStackTraceString(e));
				     }
				}
				mms.addPart(part);
			} while (cPart.moveToNext());
		} 
		if (cPart != null) {
			cPart.close();
		}
	}
	
	private void retrieveMmsAddress(long mmsId, Mms mms) {
		String uriStr = MessageFormat.format("content://mms/{0}/addr", String.valueOf(mmsId));
	    Uri uriAddress = Uri.parse(uriStr);
		Cursor cAdd = context.getContentResolver().query(uriAddress, null,
	            null, null, null);
		if (cAdd.moveToFirst()) {
			do {
				MmsAddress addr = new MmsAddress(getInt(cAdd, "_id"), 
						getInt(cAdd, "msg_id"), 
						getInt(cAdd, "contact_id"), 
						getString(cAdd, "address"), 
						getInt(cAdd, "type"), 
						getInt(cAdd, "charset"));
				mms.addAddress(addr);
			} while (cAdd.moveToNext());
		}
		if(cAdd != null) {
			cAdd.close();
		}
	}
	
	/**
	 * Each helper looks the column index up by name on every call, so it reads whichever column
	 * position the provider uses.
	 */
	public static Long getLong(Cursor c, String col) {
		return c.getLong(c.getColumnIndex(col));
	}
	
	public static int getInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col));
	}
	
	public static String getString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}
	
	/**
	 * Queries mms-sms/threadID with one "recipient" query parameter per address and returns the
	 * int in the first column of the first row. A null set sends a single " " recipient, while an
	 * empty set sends none; a null cursor or an empty result is logged and ends in
	 * IllegalArgumentException.
	 */
	private static int getOrCreateThreadId(
	        Context context, Set<String> recipients) {
	       
	    Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
	   
	    if (recipients != null) {
	        for (String recipient : recipients) {
	            uriBuilder.appendQueryParameter("recipient", recipient);
	        }
	    } else {
	        uriBuilder.appendQueryParameter("recipient", " ");
	    }
	      
	    Uri uri = uriBuilder.build();
	    Cursor cursor = context.getContentResolver().query(uri, ID_PROJECTION, null,
	            null, null);
	    if (cursor != null) {
	        try {
	            if (cursor.moveToFirst()) {
	                return cursor.getInt(0);
	            } else {
	                Log.e(TAG, "getOrCreateThreadId returned no rows!");
	            }
	        } finally {
	            cursor.close();
	        }
	    }

	    Log.d(TAG, "getOrCreateThreadId failed with uri " + uri.toString());
	    throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
	}

	private static final Uri THREAD_ID_CONTENT_URI = Uri.parse(
	        "content://mms-sms/threadID");
	/**
	 * Only _id is requested, so column 0 of the result is the thread id.
	 */
	private static final String[] ID_PROJECTION = { "_id" };

}
