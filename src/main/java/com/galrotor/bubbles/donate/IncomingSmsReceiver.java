/*
 * Turns an incoming SMS broadcast into a bubble while smsEnabled is set on the shared Bubble. The
 * sender is read from the first PDU, looked up in contacts for a name, id and photo, and passed to
 * createBubble as type 0. After creation, the bubble's contactId is replaced by the id from
 * BubbleHelper.lookupContactId when that is positive.
 */
package com.galrotor.bubbles.donate;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsMessage;

final class IncomingSmsReceiver extends BroadcastReceiver {
	
	private Bubble bubble;

	IncomingSmsReceiver(Bubble bubbleArg) {
		bubble = bubbleArg;
	}
	
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (bubble.smsEnabled) {
			
			Bundle extras = intent.getExtras();
			if (extras != null) {
			    // Only the first PDU is read, so the sender and bubble come from the first part of
			    // the message.
			    Object[] smsextras = (Object[]) extras.get( "pdus" );
			    SmsMessage sms = SmsMessage.createFromPdu((byte[])smsextras[0]);
			    
			    if (sms != null) {
				    String phoneNumber = sms.getOriginatingAddress();
				    
				    if (phoneNumber != null) {
					    Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
					    String[] projection = {
					        PhoneLookup._ID,
					        PhoneLookup.DISPLAY_NAME
					    };
					    Bitmap photo = null;
					    long contactId = -1;
					    String name = null;
					    // Senders of one character or less skip the contact lookup and keep a null
					    // name and photo.
					    if (phoneNumber != null && phoneNumber.length() > 1) {
						    ContentResolver resolver = context.getContentResolver();
						    Cursor cProjection = resolver.query(contactUri, projection, null, null, null);
						    if (cProjection != null) {
							    if (cProjection.moveToFirst()) {
								    String contactIdString = cProjection.getString(0);
								    name = cProjection.getString(1);
								    if (contactIdString != null)
								    	contactId = Long.parseLong(contactIdString);
								    // The photo is fetched by the contact id just parsed; with a
								    // null id string this uses -1.
								    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
								    photo = BubbleHelper.contactPhoto(resolver, photoUri);
							    }
							    cProjection.close();
						    }
					    }
					    
					    if (phoneNumber == null || phoneNumber.length() <= 0) {
							phoneNumber = "Unknown";
						} else if (contactId == -1) {
							// With no contact found, the sender's digits become the id; a digit
							// string too long for a long throws and the id stays -1.
							String onlyDigits = Bubble.digitsOnly(phoneNumber);
							if (onlyDigits != null && onlyDigits.length() > 1)
								try {
									contactId = Long.parseLong(onlyDigits);
								} catch(java.lang.NumberFormatException exc) {
									
								}
						}
					    
					    // Type 0 marks this bubble as an SMS.
					    BubbleItem it = bubble.createBubble(context, name, phoneNumber, 0, photo, contactId);
					    // createBubble may return null, and an "Unknown" sender is skipped; a
					    // non-positive lookup result keeps the id chosen above.
					    if (it != null && phoneNumber != null && !phoneNumber.equals("Unknown")) {
					    	long cid = BubbleHelper.lookupContactId(context, phoneNumber);
					    	if (cid > 0) {
					    		it.contactId = cid;
					    	}
					    }
				    }
			    }
			}
			
			
		}
	}

}
