package com.galrotor.bubbles.donate;

import android.content.Context;
import com.galrotor.twitter.TwitterAuthenticator;

/**
 * Signs out of Twitter: the authenticator created with false forgets the token; its result is
 * ignored.
 */
final class TwitterLogout extends TwitterAuthenticator {
	
	private BubbleSettings settings;

	TwitterLogout(BubbleSettings bubbleArg, Context contextArg) {
		super(contextArg, false);
		settings = bubbleArg;
	}
	

	@Override
 	public final void onAuthResult(boolean result) {
 		// don't do anything
 	}
	
}
