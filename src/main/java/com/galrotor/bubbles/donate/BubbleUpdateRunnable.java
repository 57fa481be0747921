package com.galrotor.bubbles.donate;

/**
 * Runs repeatingTask on the bubble for a handler or thread.
 */
final class BubbleUpdateRunnable implements Runnable {
	
	private Bubble bubble;

	BubbleUpdateRunnable(Bubble bubbleArg) {
		bubble = bubbleArg;
	}
	
	
	@Override
	public final void run() {
		bubble.repeatingTask();
	}

}
