// Stand-in for the Facebook SDK's request runner, which can't be had here: signing out forgets the
// session and reports back to the listener.
package com.a.a;

import android.content.Context;

public class g {

	private m session;

	public g(m session) {
		this.session = session;
	}

	/** Signs out. */
	public void a(Context context, a_2 listener) {
		session.a((String) null);
		session.a(0L);
		listener.a();
	}
}
