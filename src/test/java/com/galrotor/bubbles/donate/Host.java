package com.galrotor.bubbles.donate;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * The host's part, which Robolectric 4.18.1 lacks at SDK 35: its own WallpaperManager shadow names
 * a class that SDK 35 doesn't have, a wallpaper's surface has nothing to draw on, and its
 * (legacy) fonts have no height.
 */
public class Host {

	@Implements(WallpaperManager.class)
	public static class Wallpapers {
		@Implementation
		protected Drawable getDrawable() {
			return new BitmapDrawable(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		}

		@Implementation
		protected int getDesiredMinimumWidth() {
			return 320;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return 480;
		}
	}

	@Implements(Paint.class)
	public static class Fonts extends ShadowPaint {
		@Implementation
		protected float ascent() {
			return -getTextSize();
		}
	}

	@Implements(Surface.class)
	public static class Screen {
		@Implementation
		protected Canvas lockCanvas(Rect dirty) {
			return new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		}

		@Implementation
		protected void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
