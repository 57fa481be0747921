// Stand-in for the Facebook SDK's sign-out listener.
package com.a.a;

public interface a_2 {
	void a();
	void b();
	void c();
	void d();
}
