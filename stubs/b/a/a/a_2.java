// Stand-in for the licence check, which can't be had here: the licence server always refuses.
package b.a.a;

import android.content.Context;

import com.android.vending.licensing.p;

public class a_2 {

	/** Checks the licence: refused. */
	public static void a(Context context, p callback) {
		callback.b();
	}

	/** Ends the check. */
	public static void a() {
	}
}
