/*
 * Receives the outcome of the login dialog that FacebookLogin.ensureLoggedIn starts. The Bundle
 * overload writes the session's token and expiry to the "facebook-session" preferences, tells
 * FacebookEvents listeners, then calls the login's onLoginSuccess. The other overloads only post a
 * message through FacebookEvents.
 */
package com.galrotor.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.a.a.m;

/**
 * Will notify UI components about the current status of authentication
 */
final class FacebookSessionListener implements com.a.a.d {

	private FacebookLogin login;

	FacebookSessionListener(FacebookLogin facebookLogin) {
		this.login = facebookLogin;
	}

	@Override
	public final void a() {
		FacebookEvents.notifyMessage("Action Canceled");
	}

	@Override
	public final void a(Bundle values) {

		m session = login.session;

        // Uses the same file and keys that FacebookSessionStore.restoreSession reads, so a later
        // ensureLoggedIn finds this session.
        SharedPreferences.Editor editor = login.context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
        editor.putString("access_token", session.b());
        editor.putLong("expires_in", session.c());
        editor.commit();

		// Listeners hear of success before onLoginSuccess runs.
		FacebookEvents.notifySuccess();
		login.onLoginSuccess();
	}

	@Override
	public final void a(com.a.a.h e) {
		FacebookEvents.notifyMessage(e.getMessage());
	}

	@Override
	public final void a(com.a.a.j e) {
		FacebookEvents.notifyMessage(e.getMessage());
	}
}
