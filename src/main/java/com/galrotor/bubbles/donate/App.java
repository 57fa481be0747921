/*
 * Opens the system live wallpaper chooser as soon as the activity starts, with a toast telling the
 * user which entry to pick, and closes itself once the chooser returns a result.
 */
package com.galrotor.bubbles.donate;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class App extends Activity{

	/**
	 * Request code matched in onActivityResult; any result with it, accepted or cancelled,
	 * finishes the activity.
	 */
	private int wallpaperRequestCode = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == wallpaperRequestCode){			
			App.this.finish();
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Toast.makeText(this, "Select \"Notification Bubbles\" in the list to start the Live Wallpaper", Toast.LENGTH_LONG).show();
		
		Intent wallpaperChooser = new Intent();
		wallpaperChooser.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		startActivityForResult(wallpaperChooser, wallpaperRequestCode);
	}
}
