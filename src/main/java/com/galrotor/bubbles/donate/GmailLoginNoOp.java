package com.galrotor.bubbles.donate;

import android.content.Context;
import com.galrotor.gmail.GmailAuthenticator;

/**
 * Gmail authenticator created with false, whose result is ignored.
 */
final class GmailLoginNoOp extends GmailAuthenticator {
	
	private BubbleSettings settings;

	GmailLoginNoOp(BubbleSettings bubbleArg, Context contextArg) {
		super(contextArg, false);
		settings = bubbleArg;
	}
	

	@Override
 	public final void onAuthResult(boolean result) {
		// don't do anything
 	}
	
}
