package com.galrotor.bubbles.donate;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Contacts, SMS inbox and call log look-ups for the bubbles.
 */
final class BubbleHelper {

	/** A contact id appended to it gives the contact's page. */
	static final Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

	static final Uri smsInbox = Uri.parse("content://sms/inbox");

	/**
	 * The contact's photo, or null when it has none.
	 */
	static Bitmap contactPhoto(ContentResolver resolver, Uri contact) {
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
		if (input == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The id of the contact with this number, or -1.
	 */
	static long lookupContactId(Context context, String number) {
		long id = -1;
		if (number == null || number.length() == 0) {
			return id;
		}
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * The contact id of the sender of the inbox message received nearest the given time, or -1.
	 */
	static long resolveContact(Context context, long timestamp) {
		String address = null;
		long nearest = Long.MAX_VALUE;
		Cursor cursor = context.getContentResolver().query(smsInbox, new String[] { "address", "date" }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long distance = Math.abs(cursor.getLong(1) - timestamp);
				if (distance < nearest) {
					nearest = distance;
					address = cursor.getString(0);
				}
			}
			cursor.close();
		}
		return lookupContactId(context, address);
	}

	/**
	 * True when the bubble's item is dealt with: the store holds messages (type 0) or missed calls
	 * and voicemail (type 1) from that number and none is still unread (new). Unknown when the
	 * store can't be read: false.
	 */
	static boolean isDue(int type, String number, Context context, long contactId) {
		Cursor cursor;
		int unread;
		if (type == 0) {
			unread = 0;
			cursor = context.getContentResolver().query(smsInbox, new String[] { "read" },
					"address = ?", new String[] { number }, null);
		} else {
			unread = 1;
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NEW },
					CallLog.Calls.TYPE + " IN (?, ?) AND " + CallLog.Calls.NUMBER + " = ?",
					new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE), Integer.toString(CallLog.Calls.VOICEMAIL_TYPE), number }, null);
		}
		if (cursor == null) {
			return false;
		}
		boolean due = cursor.getCount() > 0;
		while (cursor.moveToNext()) {
			if (cursor.getInt(0) == unread) {
				due = false;
			}
		}
		cursor.close();
		return due;
	}
}
