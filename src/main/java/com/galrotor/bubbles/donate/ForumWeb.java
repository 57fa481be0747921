/*
 * Shows a web page inside the app. The address comes from the url extra or, failing that, the
 * gmail_url extra, and the back key steps back through the page history before it leaves the
 * activity.
 */
package com.galrotor.bubbles.donate;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ForumWeb extends Activity {
		    
    private WebView webView;
    
    ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.web);	  
	  
	  String urlToOpen = getIntent().getStringExtra("url");

	  if (urlToOpen == null)
		  urlToOpen = getIntent().getStringExtra("gmail_url");

	  // With neither extra, webView stays null and the back key is left to the activity.
	  if (urlToOpen != null)
	  {
		  webView = (WebView) findViewById(R.id.webview);
		  // JavaScript is turned on before loading; ForumWebViewClient, given this activity,
		  // receives the page events.
		  webView.getSettings().setJavaScriptEnabled(true);
	      webView.loadUrl(urlToOpen);
	      webView.setWebViewClient(new ForumWebViewClient(this));	      
	  }
	  
	  progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
	  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Back goes to the previous page while the WebView has history; other keys, or back on the
	    // first page, get the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        handled = true;
	    }
	    if (!handled) {
	        handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	  }
}
