/*
 * Handles the result of a Gmail sign-in started from the settings screen, showing a toast either
 * way. Only on success does it store and commit the "gmail" flag and tick the checkbox.
 */
package com.galrotor.bubbles.donate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.widget.Toast;
import com.galrotor.gmail.GmailAuthenticator;

final class GmailLoginHandler extends GmailAuthenticator {
	
	private SharedPreferences.Editor editor;
	private BubbleSettings settings;
	private CheckBoxPreference preference;
	GmailLoginHandler(BubbleSettings bubbleArg, Context contextArg, SharedPreferences.Editor e, CheckBoxPreference p) {
		// true is the mode flag; GmailLogout passes false to the same constructor.
		super(contextArg, true);
		settings = bubbleArg;
		editor = e;
		preference = p;
	}
	

	@Override
 	public final void onAuthResult(boolean result) {
 		if (result) {
 			Toast toast = Toast.makeText(settings, "Gmail login successful!", Toast.LENGTH_SHORT);
			toast.show();
			editor.putBoolean("gmail", true);
			editor.commit();
			preference.setChecked(true);
 		} else {
 			// A failed login leaves the stored flag and the checkbox as they were.
 			Toast toast = Toast.makeText(settings, "Gmail login failed.", Toast.LENGTH_SHORT);
			toast.show();
 		}
 	}
}
