// Stand-in for the Facebook SDK's sign-in listener.
package com.a.a;

import android.os.Bundle;

public interface d {
	/** Cancelled. */
	void a();
	/** Completed. */
	void a(Bundle values);
	void a(h e);
	void a(j e);
}
