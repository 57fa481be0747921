package com.galrotor.bubbles.donate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galrotor.facebook.JsonStreamReader;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Fetches one account's unread counts off the main thread and broadcasts them to the wallpaper
 * with the extras NotificationCountReceiver reads (Facebook's as numbers, the others as text).
 */
final class PollTask extends AsyncTask<Void, Void, Intent> {

	private Context context;
	private String account;
	private String token;

	PollTask(Context context, String account, String token) {
		this.context = context;
		this.account = account;
		this.token = token;
	}

	@Override
	protected final Intent doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(Poller.server(context) + "/" + account
					+ "/counts?token=" + Uri.encode(token)).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				JSONObject counts = JsonStreamReader.readJsonObject(connection.getInputStream());
				if (counts == null) {
					return null;
				}
				Intent intent = new Intent("com.galrotor.bubbles.fbreceiver");
				for (Iterator<String> keys = counts.keys(); keys.hasNext();) {
					String key = keys.next();
					if (account.equals("facebook")) {
						intent.putExtra(key, counts.optInt(key));
					} else if (!account.equals("twitter") || counts.optInt(key) > 0) {
						// Twitter's counts are sent only above zero: their receiver has no zero case.
						intent.putExtra(key, counts.optString(key));
					}
				}
				return intent;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w("Poller", account + ": " + e);
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Intent counts) {
		if (counts != null) {
			context.sendBroadcast(counts);
		}
	}
}
