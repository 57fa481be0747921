// Stand-in for the Facebook SDK's session, which can't be had here: a plain sign-in stand-in.
// Signing in completes at once with a token and an expiry of its own making.
package com.a.a;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.UUID;

public class m {

	private String token;
	private long expires;

	public m(String appId) {
	}

	/** Sets the access token. */
	public void a(String token) {
		this.token = token;
	}

	/** Sets the expiry, in milliseconds since the epoch; 0 never expires. */
	public void a(long expires) {
		this.expires = expires;
	}

	/** The session is valid with a token that has not expired. */
	public boolean a() {
		return token != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	/** The access token. */
	public String b() {
		return token;
	}

	/** The expiry. */
	public long c() {
		return expires;
	}

	/** Signs in: a new token, valid for a day, reported through the listener's complete callback. */
	public void a(PreferenceActivity activity, String[] permissions, d listener) {
		token = UUID.randomUUID().toString();
		expires = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
		listener.a(new Bundle());
	}
}
