/*
 * Turns each FacebookEvents notification into a short toast in the owning login's context. Success
 * shows fixed text, and other messages are shown as given.
 */
package com.galrotor.facebook;

import android.widget.Toast;

/**
 * Will notify UI components about the current status of authentication
 */
final class ToastLoginListener implements FacebookStatusListener {

	private FacebookLogin login;

	ToastLoginListener(FacebookLogin facebookLogin) {
		this.login = facebookLogin;
	}

	@Override
	public final void onSuccess() {
		// login.context is read when the event fires, not when the listener is made.
		Toast.makeText(login.context, "Facebook login successful!", Toast.LENGTH_SHORT).show();
	}

	@Override
	public final void onMessage(String message) {
        Toast.makeText(login.context, message, Toast.LENGTH_SHORT).show();
	}
}
