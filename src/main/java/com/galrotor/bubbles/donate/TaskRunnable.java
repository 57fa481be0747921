/*
 * Lets a handler or thread run drawFrame on the given BubbleEngine.
 */
package com.galrotor.bubbles.donate;

final class TaskRunnable implements Runnable {
	
	private BubbleEngine task;

	TaskRunnable(BubbleEngine bt) {
		task = bt;
	}
	
	
	@Override
	public final void run() {
		task.drawFrame();
	}

}
