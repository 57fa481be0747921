/*
 * Reacts to the three callbacks by toggling bubble.enabled; a() also rebuilds the bubble list
 * through setupBubbles when it was disabled.
 */
package com.galrotor.bubbles.donate;

final class LicenseCallback implements com.android.vending.licensing.p {
	
	private Bubble bubble;

	LicenseCallback(Bubble bArg) {
		bubble = bArg;
	}
	
	
	@Override
	public final void a() {
		if (!bubble.enabled) {
    		
    		// The old list is cleared and dropped before setupBubbles runs with the saved screen
    		// size.
    		bubble.bubbles.clear();
    		bubble.bubbles = null;
    		
    		bubble.setupBubbles(bubble.screenWidth, bubble.screenHeight);
    	}
		
		bubble.enabled = true;
	}


	@Override
	public final void b() {
		bubble.enabled = false;
	}


	@Override
	public final void c() {
		b();
	}

}
