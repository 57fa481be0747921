package com.galrotor.gmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrotor.bubbles.donate.ForumWeb;
import com.galrotor.bubbles.donate.Poller;
import com.galrotor.bubbles.donate.R;

/**
 * Gmail sign-in: with login, opens the sign-in page in ForumWeb for a result (request code 1),
 * which handleCallback then reads; without, forgets the stored token.
 */
public abstract class GmailAuthenticator {

	private Context context;

	public GmailAuthenticator(Context context, boolean login) {
		this.context = context;
		if (login) {
			Intent intent = new Intent(context, ForumWeb.class);
			intent.putExtra("gmail_url", Poller.server(context) + "/gmail/signin?callback="
					+ Uri.encode(context.getString(R.string.sign_in_callback)));
			((Activity) context).startActivityForResult(intent, 1);
		} else {
			context.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE).edit().remove("gmail_token").commit();
		}
	}

	public abstract void onAuthResult(boolean result);

	/**
	 * Stores the token that the sign-in page sent back, if any, and reports the result.
	 */
	public final void handleCallback(Intent data) {
		String token = data == null || data.getData() == null ? null : data.getData().getQueryParameter("token");
		if (token != null) {
			context.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE).edit().putString("gmail_token", token).commit();
		}
		onAuthResult(token != null);
	}
}
