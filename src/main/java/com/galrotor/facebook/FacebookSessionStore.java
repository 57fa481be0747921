package com.galrotor.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.a.a.m;

/**
 * Utilities for storing and retrieving facebook session keys
 * in shared preferences
 */
public final class FacebookSessionStore {

	/**
	 * Remove existing session saved persistently
	 * @param context
	 */
	public static void clearSession(Context context){
		
		SharedPreferences settings = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removes every key in the facebook-session file, both the token and the expiry.
		editor.clear();
		editor.commit();
	}

	/**
	 * Restore session from persistent storage
	 * @param session
	 * @param context
	 * @return True if we have a valid Facebook session saved in persisting storage
	 */
	public static boolean restoreSession(m session, Context context){

		SharedPreferences settings = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		// A missing token reads as null and a missing expiry as 0. The session's own check decides
		// validity.
		String token = settings.getString("access_token", null);
		long expires = settings.getLong("expires_in", 0L);
		session.a(token);
		session.a(expires);
		return session.a();
	}
}
