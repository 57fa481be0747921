/*
 * On a successful Facebook login, stores the "facebook" flag through the editor passed in, commits
 * it, and ticks the checkbox so the settings screen shows the signed-in state.
 */
package com.galrotor.bubbles.donate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import com.galrotor.facebook.FacebookLogin;

final class FacebookLoginSuccessHandler extends FacebookLogin {
	
	private SharedPreferences.Editor editor;
	private BubbleSettings settings;
	private CheckBoxPreference preference;
	FacebookLoginSuccessHandler(BubbleSettings bubbleArg, Context contextArg,
			SharedPreferences.Editor e, CheckBoxPreference p) {
		super(contextArg);
		settings = bubbleArg;
		editor = e;
		preference = p;
	}
	

	@Override
 	public final void onLoginSuccess() {
		editor.putBoolean("facebook", true);
		editor.commit();
		preference.setChecked(true);
 	}
	
}
