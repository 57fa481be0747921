package com.galrotor.facebook;

/**
 * Implementation of {@code FacebookSessionCallback} that clears the stored
 * session whenever it is called
 */
public final class LogoutCallback extends FacebookSessionCallback {

	/**
	 * Only the context is used, to reach the stored session.
	 */
	private FacebookLogin login;

	public LogoutCallback(FacebookLogin facebookLogin) {
		this.login = facebookLogin;
	}

	/**
	 * Clears the stored session
	 */
	@Override
	public final void a() {
		// Each of the four callbacks has the same effect: the stored session is erased.
		FacebookSessionStore.clearSession(login.context);
	}

	/**
	 * Clears the stored session
	 */
	@Override
	public final void b() {
		FacebookSessionStore.clearSession(login.context);
	}

	/**
	 * Clears the stored session
	 */
	@Override
	public final void c() {
		FacebookSessionStore.clearSession(login.context);
	}

	/**
	 * Clears the stored session
	 */
	@Override
	public final void d() {
		FacebookSessionStore.clearSession(login.context);
	}
}
