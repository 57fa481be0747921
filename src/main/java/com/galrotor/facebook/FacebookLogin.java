package com.galrotor.facebook;

import android.content.Context;
import android.preference.PreferenceActivity;

import com.a.a.m;

/**
 * In order to work with a Facebook object it's best to know there's a
 * valid session, otherwise almost every operation will fail. The {@code
 * FacebookLogin} restores a stored session or asks the user to log in.
 */
public abstract class FacebookLogin {

	/**
	 * Permissions requested when the user has to log in.
	 */
	private static final String[] PERMISSIONS = new String[] { "read_stream", "read_mailbox", "user_events", "publish_stream" };
	private static final String appId = "YOUR_FACEBOOK_APP_ID";

	private com.a.a.g runner;
	m session;
	Context context;

	/**
	 * Construct a FacebookLogin object
	 */
	public FacebookLogin(Context context) {
		this.session = new m(appId);
		runner = new com.a.a.g(session);
		// A new helper takes the static FacebookEvents lists over from the earlier ones, whose
		// screens may be gone, so each event shows one toast.
		FacebookEvents.clear();
		FacebookEvents.addListener(new ToastLoginListener(this));
		FacebookEvents.addCallback(new LoginStateListener(this));
		this.context = context;
	}

	/**
	 * Reads the stored session
	 *
	 * @param context
	 * @return The access token if a valid stored session has been found, null otherwise
	 */
	public static String getAccessToken(Context context) {

		// Uses a throwaway session, so the caller's FacebookLogin state is left untouched.
		m session = new m(appId);
		if (!FacebookSessionStore.restoreSession(session, context)) {
			return null;
		}
		return session.b();
	}

	/**
	 * Called after a successful login
	 */
	public abstract void onLoginSuccess();

	/**
	 * Signs out; the stored session is cleared when the request reports back
	 */
	public final void logout() {
		// LogoutCallback clears the stored session on any of its callbacks.
		runner.a(context, new LogoutCallback(this));
	}

	/**
	 * Prepares session for querying, asking the user if needed
	 *
	 * @return True if a valid session already exists
	 */
	public final boolean ensureLoggedIn() {
		if (!FacebookSessionStore.restoreSession(session, context)) {
			// The context must be a PreferenceActivity, otherwise the cast throws
			// ClassCastException. Returning false means the login runs asynchronously and
			// completion arrives via FacebookSessionListener.
			session.a((PreferenceActivity) context, PERMISSIONS, new FacebookSessionListener(this));
			return false;
		}

		return true;
	}
}
