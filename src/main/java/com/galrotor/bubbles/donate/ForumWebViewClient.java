package com.galrotor.bubbles.donate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the progress bar while a page loads. A page that sends the app to its sign-in callback
 * address ends ForumWeb with that address as its result.
 */
final class ForumWebViewClient extends WebViewClient {
	private ForumWeb web;

	ForumWebViewClient(ForumWeb web) {
		this.web = web;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(web.getString(R.string.sign_in_callback))) {
			web.setResult(Activity.RESULT_OK, new Intent(null, Uri.parse(url)));
			web.finish();
			return true;
		}
		return false;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		web.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		web.progressBar.setVisibility(View.GONE);
	}
}
