package com.galrotor.bubbles.donate;

import android.content.Context;
import com.galrotor.facebook.FacebookLogin;

/**
 * Signs out of Facebook through logout; a login success does nothing, so the stored flag and
 * checkbox stay as they were.
 */
final class FacebookLogout extends FacebookLogin {
	
	private BubbleSettings settings;

	FacebookLogout(BubbleSettings bubbleArg, Context contextArg) {
		super(contextArg);
		settings = bubbleArg;
	}
	

	@Override
 	public final void onLoginSuccess() {
 		// don't do anything
 	}
	
}
