package com.galrotor.bubbles.donate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Polls again once a connection is back.
 */
final class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			new Poller().startPolling(context);
		}
	}
}
