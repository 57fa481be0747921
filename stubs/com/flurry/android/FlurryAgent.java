// Stand-in for the Flurry analytics agent: the versions served here have no onStartSession with an
// API key, which Bubble calls. It sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String event) {
	}
}
