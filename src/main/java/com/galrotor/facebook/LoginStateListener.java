/*
 * Holds the FacebookLogin it was built with and adds no behaviour. FacebookLogin registers one
 * with FacebookEvents as a callback.
 */
package com.galrotor.facebook;

public final class LoginStateListener implements FacebookCallback {

	private FacebookLogin login;

	public LoginStateListener(FacebookLogin facebookLogin) {
		this.login = facebookLogin;
	}

}
