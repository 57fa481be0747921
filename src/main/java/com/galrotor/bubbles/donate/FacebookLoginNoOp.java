package com.galrotor.bubbles.donate;

import android.content.Context;
import com.galrotor.facebook.FacebookLogin;

/**
 * Facebook login whose success does nothing; the stored flag and checkbox stay as they were.
 */
final class FacebookLoginNoOp extends FacebookLogin {
	
	private BubbleSettings settings;

	FacebookLoginNoOp(BubbleSettings bubbleArg, Context contextArg) {
		super(contextArg);
		settings = bubbleArg;
	}
	

	@Override
 	public final void onLoginSuccess() {
 		// don't do anything
 	}
	
}
