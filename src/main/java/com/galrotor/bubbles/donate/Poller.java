package com.galrotor.bubbles.donate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.galrotor.facebook.FacebookLogin;

/**
 * Started by the polling alarm: fetches the unread counts of each account that is on and
 * broadcasts them to the wallpaper. With no account on it stops, alarm and all.
 */
public class Poller extends Service {

	/** Waits for a connection when a poll finds none; removed by unregisterReceivers. */
	private static BroadcastReceiver connectivityReceiver;

	private static Context alarmContext;

	/**
	 * The accounts server: the "accounts_server" setting, or the address in the resources.
	 */
	public static String server(Context context) {
		return context.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE).getString("accounts_server",
				context.getString(R.string.accounts_server));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences prefs = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
		if (prefs.getBoolean("facebook", false) || prefs.getBoolean("twitter", false) || prefs.getBoolean("gmail", false)) {
			startPolling(this);
			stopSelf();
		} else {
			alarmContext = getApplicationContext();
			new PollerStopTask(this).execute(this);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Polls every account, or waits for a connection when there is none.
	 */
	final void startPolling(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			if (connectivityReceiver == null) {
				connectivityReceiver = new ConnectivityReceiver();
				context.getApplicationContext().registerReceiver(connectivityReceiver,
						new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			return;
		}
		poll(context, "facebook");
		poll(context, "twitter");
		poll(context, "gmail");
	}

	/**
	 * Fetches and broadcasts the counts of one account ("facebook", "twitter" or "gmail") in the
	 * background, if it is on and signed in.
	 */
	static void poll(Context context, String account) {
		SharedPreferences prefs = context.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
		String token = account.equals("facebook") ? FacebookLogin.getAccessToken(context)
				: prefs.getString(account + "_token", null);
		if (prefs.getBoolean(account, false) && token != null) {
			new PollTask(context.getApplicationContext(), account, token).execute();
		}
	}

	static void unregisterReceivers(Context context) {
		if (connectivityReceiver != null) {
			context.getApplicationContext().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	/**
	 * Cancels the polling alarm that Bubble.startPolling set.
	 */
	static void removeAlarms() {
		if (alarmContext != null) {
			((AlarmManager) alarmContext.getSystemService(Context.ALARM_SERVICE)).cancel(
					PendingIntent.getService(alarmContext, 0, new Intent(alarmContext, Poller.class), 0));
		}
	}
}
