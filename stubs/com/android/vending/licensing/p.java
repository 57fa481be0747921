// Stand-in for the licence check's callback (allow, deny, error).
package com.android.vending.licensing;

public interface p {
	void a();
	void b();
	void c();
}
