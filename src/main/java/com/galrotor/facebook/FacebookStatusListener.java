package com.galrotor.facebook;

/**
 * Facebook login interface that deals with
 * authentication callbacks and results
 */
public interface FacebookStatusListener {

	/**
	 * Called on the thread that fires FacebookEvents.
	 */
	public void onSuccess();
	public void onMessage(String message);
}
