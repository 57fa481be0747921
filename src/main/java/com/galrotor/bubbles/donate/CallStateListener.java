/*
 * Watches phone call state and raises a missed-call bubble on the shared Bubble. The ringing flag
 * on Bubble carries state between callbacks: ringing sets it, off-hook clears it, and reaching
 * idle with it still set is treated as an unanswered call. On that path the call log must confirm
 * a new missed call from the number; then the contact name, id and photo are looked up and handed
 * to createBubble. Nothing happens unless smsEnabled is set.
 */
package com.galrotor.bubbles.donate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

final class CallStateListener extends PhoneStateListener {
	
	private Bubble bubble;
	
	CallStateListener(Bubble b) {
		bubble = b;
	}
	
	
	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		
		Log.i("STATE", Integer.toString(state));
		
		// The flag is only tracked while the feature is on, so a call that starts while it is off
		// cannot later produce a bubble.
		if (bubble.smsEnabled) {
			
			// ringing is cleared once the call is answered, so it marks a call not yet answered.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				bubble.ringing = true;
			} else	if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				bubble.ringing = false;
			} else {
				// Reaching idle while still ringing means the call was never picked up.
				if (bubble.ringing == true) {
					bubble.ringing = false;
					// A null number cannot be matched in the call log, so the flag is cleared but
					// no bubble is made.
					if (incomingNumber != null) {
							// A bubble only when the call log holds a new missed call from
							// this number.
							Cursor cur = bubble.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					                   null, CallLog.Calls.TYPE + " = ? AND " 
					                                       + CallLog.Calls.NEW + " = ? AND "
					                                       + CallLog.Calls.NUMBER + " = ?", 
					                                       new String[] {Integer.toString(CallLog.Calls.MISSED_TYPE), "1", incomingNumber}, 
					                                       CallLog.Calls.DATE + " DESC ");
							// Only the existence of a matching row matters, so the cursor is
							// closed at once, before the contact lookup opens its own.
							boolean missed = cur != null && cur.moveToFirst();
							if (cur != null) cur.close();
							if (missed) {
							    Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
							    String[] projection = {
							        PhoneLookup._ID,
							        PhoneLookup.DISPLAY_NAME
							    };
							    Bitmap photo = null;
							    // -1 means no contact id was found; it stays so unless the lookup
							    // or the digits fallback below replaces it.
							    long contactId = -1;
							    String name = null;
							    // Numbers of one character or less skip the contact lookup,
							    // leaving name and photo null.
							    if (incomingNumber != null && incomingNumber.length() > 1) {
								    ContentResolver resolver = bubble.getContentResolver();
								    Cursor cProjection = resolver.query(contactUri, projection, null, null, null);
								    if (cProjection != null) {
									    if (cProjection.moveToFirst()) {
										    String contactIdString = cProjection.getString(0);
										    name = cProjection.getString(1);
										    if (contactIdString != null)
										    	contactId = Long.parseLong(contactIdString);
										    // The photo is looked up by the contact id just
										    // parsed; if the id string was null this uses -1.
										    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
										    photo = BubbleHelper.contactPhoto(resolver, photoUri);
									    }
									    cProjection.close();
								    }
							    }
							    
							    if (incomingNumber == null || incomingNumber.length() <= 0) {
									incomingNumber = "Unknown";
								} else if (contactId == -1) {
									// Without a contact, the number's digits become the id, so an
									// unknown caller still gets a numeric id; a digit string too
									// long for a long throws and leaves -1.
									String onlyDigits = Bubble.digitsOnly(incomingNumber);
									if (onlyDigits != null && onlyDigits.length() > 1)
										try {
											contactId = Long.parseLong(onlyDigits);
										} catch(java.lang.NumberFormatException exc) {
											
										}
								}
							    
							    
							    // Type 1 marks a missed call.
							    bubble.createBubble(bubble, name, incomingNumber, 1, photo, contactId);
							}
						
						
					}
				}
			}
		}
	}

}
