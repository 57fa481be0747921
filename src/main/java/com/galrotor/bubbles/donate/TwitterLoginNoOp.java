package com.galrotor.bubbles.donate;

import android.content.Context;
import com.galrotor.twitter.TwitterAuthenticator;

/**
 * Twitter authenticator created with false, whose result is ignored.
 */
final class TwitterLoginNoOp extends TwitterAuthenticator {
	
	private BubbleSettings settings;

	TwitterLoginNoOp(BubbleSettings bubbleArg, Context contextArg) {
		super(contextArg, false);
		settings = bubbleArg;
	}
	

	@Override
 	public final void onAuthResult(boolean result) {
 		// don't do anything
 	}
	
}
