// Stand-in for Flurry's event log, which can't be had here: it sends nothing.
package com.flurry.android;

public class x {

	public static void a(String event) {
	}
}
