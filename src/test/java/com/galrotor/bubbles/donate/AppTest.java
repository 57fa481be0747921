/*
 * Launches the App activity and checks its whole run: it shows a hint toast naming Notification
 * Bubbles, asks for the live wallpaper chooser for a result, and finishes once that result comes
 * back.
 */
package com.galrotor.bubbles.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launcherShowsHintOpensChooserAndFinishesOnItsResult() {
		// setup() takes the activity through create, start and resume, so the toast and the
		// chooser request must already exist when it returns.
		ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
		App app = controller.get();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Notification Bubbles"));
		ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.intent.getAction());
		assertFalse(app.isFinishing());

		// A cancelled result with an empty intent is enough to finish the activity, so finishing
		// does not wait for a wallpaper to be picked.
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(app.isFinishing());
	}
}
