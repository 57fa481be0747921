package com.galrotor.bubbles.donate;

/**
 * Runs registerCallback on the bubble for a handler or thread.
 */
final class BubbleUpdateRunnable implements Runnable {
	
	private Bubble bubble;

	BubbleUpdateRunnable(Bubble bubbleArg) {
		bubble = bubbleArg;
	}
	
	
	@Override
	public final void run() {
		bubble.registerCallback();
	}

}
