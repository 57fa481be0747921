package com.galrotor.bubbles.donate;

import android.content.Context;
import com.galrotor.gmail.GmailAuthenticator;

/**
 * Signs out of Gmail: the authenticator created with false forgets the token; its result is
 * ignored.
 */
final class GmailLogout extends GmailAuthenticator {
	
	private BubbleSettings settings;

	GmailLogout(BubbleSettings bubbleArg, Context contextArg) {
		super(contextArg, false);
		settings = bubbleArg;
	}
	

	@Override
 	public final void onAuthResult(boolean result) {
		// don't do anything
 	}
	
}
