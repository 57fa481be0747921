/*
 * Stops a Poller in two steps: receivers are unregistered off the main thread using the Context
 * passed to execute, then alarms are removed and the Poller stops itself on the main thread.
 */
package com.galrotor.bubbles.donate;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

final class PollerStopTask extends AsyncTask<Context, Void, Void> {

	private Poller poller;
	
	PollerStopTask(Poller poller) {
		this.poller = poller;
	}
	
	@Override
	protected final Void doInBackground(Context... params) {
		// execute must be given at least one Context, because only params[0] is used.
		Poller.unregisterReceivers(params[0]);
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		Poller.removeAlarms();
		this.poller.stopSelf();
		Log.i("Poller", "Poller: stopping self");
	}
}
