/*
 * Runs the render loop of the live wallpaper for a Bubble service. Each drawFrame locks the
 * surface canvas and paints the background. It then moves and draws every BubbleItem in
 * bubble.bubbles, either plays the pop animation or dispatches the last hit, and draws the
 * overlay. Finally it reposts redrawTask on mainHandler after 25 ms. The lifecycle callbacks start
 * and stop that loop: onVisibilityChanged resumes it or cancels it and saves scores to the
 * "bubblesettings" preferences, and surface destruction and onDestroy cancel pending redraws. All
 * state lives in the shared Bubble instance, which the engine reads and changes on every frame.
 */
package com.galrotor.bubbles.donate;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

final class BubbleEngine extends WallpaperService.Engine {

	/**
	 * This one Runnable is both posted and removed on mainHandler, so removeCallbacks with it
	 * cancels any frame that is still scheduled.
	 */
	private final Runnable redrawTask = new TaskRunnable(this);
	/**
	 * Holds the last onVisibilityChanged value; drawFrame reschedules only while it is true.
	 */
	private boolean visible;
	private Bubble bubble;

	BubbleEngine(final Bubble bubble) {
		// WallpaperService.Engine is an inner class, so its superclass constructor has to be
		// called on the enclosing Bubble instance.
		bubble.super();
		this.bubble = bubble;
	}

	final void drawFrame() {
		final SurfaceHolder holder = this.getSurfaceHolder();
		Canvas c = null;
		try {
			// lockCanvas returns null when the surface is not ready; that frame draws nothing, but
			// the rescheduling after the finally block still runs.
			c = holder.lockCanvas();
			if (c != null) {
				if (this.bubble.background != null) {
					// The background is shifted horizontally by the pixel offset that onOffsetsChanged
					// stores in backgroundOffset; dithering is used only for the seasonal and foggy
					// backgrounds.
					c.drawBitmap(
							this.bubble.background,
							this.bubble.backgroundOffset,
							0,
							(this.bubble.christmas || this.bubble.halloween || this.bubble.foggyBackground) ? new Paint(
									Paint.DITHER_FLAG) : null);
				} else {
					c.drawColor(Color.BLACK);
				}
				if (this.bubble.bubbles != null) {
					// Walks the list from end to start. Removals are only collected here and
					// applied after the walk, so the index walk and the for-each below never see a
					// list being changed.
					int i = this.bubble.bubbles.size() - 1;
					// For example, screenHeight 800 gives 800 - 160 = 640, so a non-falling item
					// is collision-checked only while 0 < posY < 640.
					final int heightLimit = this.bubble.screenHeight
							- (this.bubble.screenHeight / 5);
					ArrayList<BubbleItem> removeList = null;
					boolean bubbleBlocked;
					BubbleItem item = null;
					boolean checkResult;
					float blockingX, blockingY;
					while (i >= 0) {
						item = this.bubble.bubbles.get(i);
						bubbleBlocked = false;
						// A value of -1 in both fields means no blocking neighbour; move and
						// moveSeasonal get these values unchanged.
						blockingX = -1;
						blockingY = -1;
						if (((!item.falling && item.posY < heightLimit && item.posY > 0) || item.falling)) {
							// now we've got normal or bouncing item, check for
							// overlapping
							final Rect rect = new Rect((int) item.posX,
									(int) item.posY, (int) item.posX
											+ item.width, (int) item.posY
											+ item.height);
							for (final BubbleItem item2 : this.bubble.bubbles) {
								if (item2 != item) { // compare with other
														// elements
														// (not with itself)
									if (item.falling) { // bouncing item
										// A falling item tests only a zero-height strip at item2's
										// bottom edge, running from posX - 5 to posX + width; a
										// hit sets bubbleBlocked and stops the search.
										if (rect.intersects(
												(int) (item2.posX - 5),
												(int) (item2.posY
														+ item2.height),
												(int) (item2.posX + item2.width),
												(int) (item2.posY + item2.height))) {
											bubbleBlocked = true;
											break; // Overlapping, get out of
													// collision check loop
										}
									} else if (rect
											.intersects(
													(int) (item2.posX - 5),
													(int) (item2.posY - 5),
													(int) (item2.posX + item2.width),
													(int) (item2.posY
															+ item2.height))) {
										blockingX = item.posX;
										blockingY = item.posY;
										break; // Overlapping, get out of
												// collision check loop
									}
								}
							}
						}
						checkResult = false;
						// Only type 0 or 1 items flagged pendingCheck are checked. A type 0 item
						// without a positive contactId first resolves one from its timestamp. When
						// isDue is true the item is queued for removal and is neither moved nor
						// drawn this frame.
						if (item.pendingCheck
								&& (item.type == 1 || item.type == 0)) {
							item.contactId = (item.type == 0 && item.contactId <= 0) ? BubbleHelper
									.resolveContact(this.bubble, item.timestamp)
									: item.contactId;
							checkResult = BubbleHelper.isDue(item.type,
									item.number, this.bubble, item.contactId);
							if (checkResult) {
								if (removeList == null) {
									removeList = new ArrayList<BubbleItem>();
								}
								removeList.add(item);
							}
							// Clearing the flag makes the check run once for each time
							// pendingCheck is set.
							item.pendingCheck = false;
						}
						if (!checkResult) {
							if (this.bubble.halloween || this.bubble.christmas) {
								item.moveSeasonal(blockingX, blockingY,
										bubbleBlocked);
							} else {
								item.move(blockingX, blockingY, bubbleBlocked);
							}
							c.drawBitmap(item.bitmap, item.posX, item.posY,
									null);
							// While heartPending is set, items of type -2, -3 or -4 get two small
							// icons on their lower half: one at the left edge, and one placed so
							// its right edge meets the item's right edge.
							if (this.bubble.heartPending
									&& (item.type == -2
											|| item.type == -3 || item.type == -4)) {
								final Resources r = this.bubble.getResources();
								final Bitmap missedCall = ((BitmapDrawable) r
										.getDrawable(R.drawable.white_missed_call_small))
										.getBitmap();
								final Bitmap sms = ((BitmapDrawable) r
										.getDrawable(R.drawable.white_sms_small))
										.getBitmap();
								c.drawBitmap(missedCall, item.posX, item.posY
										+ (item.height / 2), null);
								c.drawBitmap(sms, item.posX
										+ (item.width - sms.getWidth()),
										item.posY + (item.height / 2), null);
							}
						}
						--i;
					}
					if (removeList != null) {
						// Removal after the walk; a removed item simply does not appear in the
						// next frame.
						this.bubble.bubbles.removeAll(removeList);
					}
				}
				// lastHit is handled only when no pop animation is running or it has finished, so
				// the action follows the animation.
				if (this.bubble.popAnimation != null
						&& !this.bubble.popAnimation.isFinished()) {
					this.bubble.popAnimation.draw(c);
				} else {
					this.bubble.checkAndCleanOnGame();
					if (this.bubble.lastHit != null) {
						// -1 is passed for values the hit type does not supply; messages and todos
						// pass their id, hearts their contact and tap action.
						long itemId = -1, tapAction = -1;
						// A hit of type -1 calls no action and is only cleared.
						if (this.bubble.lastHit.type != -1) {
							switch (this.bubble.lastHit.type) {
							case 0:
								itemId = this.bubble.lastHit.contactId;
								break;
							case -2:
							case -3:
							case -4:
								itemId = this.bubble.lastHit.resolvedContactId;
								tapAction = this.bubble.lastHit.tapAction;
								break;
							case -8:
								itemId = this.bubble.lastHit.contactId;
							}
							this.bubble.handleBubbleAction(
									this.bubble.lastHit.number,
									this.bubble.lastHit.type, itemId, tapAction);
						}
						// Clearing after dispatch makes each hit trigger handleBubbleAction at
						// most once.
						this.bubble.clearLastHit();
					}
				}
				// The overlay is drawn last, so it covers the bubbles and the animation, and it
				// shifts by the same offset as the background.
				if (this.bubble.backgroundOverlay != null) {
					c.drawBitmap(this.bubble.backgroundOverlay,
							this.bubble.backgroundOffset, 0, null);
				}
			}
		} finally {
			// Unlocking in finally releases the canvas even if drawing throws.
			if (c != null)
				holder.unlockCanvasAndPost(c);
		}
		// Removing first means this method leaves just one pending redraw of its own. While
		// heartPending is set the timed loop halts, and frames come only from taps, offset changes
		// or surface changes.
		this.bubble.mainHandler.removeCallbacks(this.redrawTask);
		if (this.visible && !this.bubble.heartPending) {
			this.bubble.mainHandler.postDelayed(this.redrawTask, 25);// TODO:
																		// change
																		// speed
																		// here
		}
	}

	@Override
	public final Bundle onCommand(final String action, final int x,
			final int y, final int z, final Bundle extras, final boolean resultRequested) {
		if (action.equals(WallpaperManager.COMMAND_TAP)) {
			// Read before popBubbleAt because popBubbleAt may change heartPending.
			final boolean pending = this.bubble.heartPending;
			this.bubble.popBubbleAt(x, y);
			// heartPending is read before popBubbleAt. Only if it was set does a tap play the
			// sound and redraw at once, because the timed loop was not running.
			if (pending) {
				this.bubble.playPoppedSound();
				this.drawFrame();
			}
		}
		return super.onCommand(action, x, y, z, extras, resultRequested);
	}

	@Override
	public final void onCreate(final SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		this.bubble.mainHandler.removeCallbacks(this.redrawTask);
	}

	@Override
	public final void onOffsetsChanged(final float xOffset,
			final float yOffset, final float xOffsetStep,
			final float yOffsetStep, final int xPixelOffset,
			final int yPixelOffset) {
		// The same pixel offset positions both the background and the overlay; the frame is
		// redrawn at once so scrolling shows without waiting for the loop.
		this.bubble.backgroundOffset = xPixelOffset;
		this.drawFrame();
	}

	@Override
	public final void onSurfaceChanged(final SurfaceHolder holder,
			final int format, final int width, final int height) {
		super.onSurfaceChanged(holder, format, width, height);
		// Bubbles are laid out for the new surface size before the first frame at that size.
		this.bubble.setupBubbles(width, height);
		this.drawFrame();
	}

	@Override
	public final void onSurfaceCreated(final SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
	}

	@Override
	public final void onSurfaceDestroyed(final SurfaceHolder surfaceHolder) {
		super.onSurfaceDestroyed(surfaceHolder);
		// Cleared here so that a drawFrame already in progress does not reschedule after the
		// surface is gone.
		this.visible = false;
		this.bubble.mainHandler.removeCallbacks(this.redrawTask);
	}

	@Override
	public final void onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
	}

	@Override
	public final void onVisibilityChanged(final boolean visible) {
		this.visible = visible;
		if (visible) {
			final SharedPreferences prefs = this.bubble.getSharedPreferences(
					"bubblesettings", Context.MODE_PRIVATE);
			// When enabled is false, every show clears the list, runs each checkFor method, starts
			// polling and adds one item built from the license_ball bitmap.
			if (!this.bubble.enabled) {
				this.bubble.bubbles.clear();
				this.bubble.checkForVoicemail();
				this.bubble.checkForMissedCalls();
				this.bubble.checkForSMS();
				this.bubble.checkForGmail();
				this.bubble.checkForFacebook();
				this.bubble.checkForTwitter();
				this.bubble.startPolling();
				final Bitmap licenseBall = ((BitmapDrawable) this.bubble
						.getResources().getDrawable(R.drawable.license_ball))
						.getBitmap();
				final BubbleItem instanceBubble = new BubbleItem(
						this.bubble.screenWidth, this.bubble.screenHeight,
						licenseBall, null, null, null,
						-1, null, false, this.bubble
								.getResources().getDisplayMetrics(), null, 0,
						true, 0, 0);
				this.bubble.bubbles.add(instanceBubble);
			}
			this.drawFrame();
			if (this.bubble.localGame) {
				// popScore is restored from "localtotalbubbles", which is 0 if it was never saved.
				this.bubble.popScore = prefs.getLong("localtotalbubbles", 0);
			}
			if (this.bubble.facebookGame) {
				// These static counters use the same SP_ keys that are written back when the
				// wallpaper is hidden.
				Bubble.otherCount = prefs.getInt("SP_E", 0);
				Bubble.smsCount = prefs.getInt("SP_S", 0);
				Bubble.facebookCount = prefs.getInt("SP_F", 0);
				Bubble.twitterCount = prefs.getInt("SP_T", 0);
				Bubble.gmailCount = prefs.getInt("SP_G", 0);
				Bubble.missedCallCount = prefs.getInt("SP_P", 0);
			}
		} else {
			// On hide, the sound is released and set to null, and polling and pending redraws stop
			// before the scores are saved.
			if (this.bubble.popSound != null) {
				this.bubble.popSound.release();
				this.bubble.popSound = null;
			}
			this.bubble.stopPolling();
			this.bubble.mainHandler.removeCallbacks(this.redrawTask);
			final SharedPreferences.Editor prefs = this.bubble
					.getSharedPreferences("bubblesettings",
							Context.MODE_PRIVATE).edit();
			if (this.bubble.localGame) {
				// updateGameScore runs before popScore is written, so the saved total includes its
				// result.
				this.bubble.updateGameScore();
				prefs.putLong("localtotalbubbles", this.bubble.popScore)
						.commit();
			}
			if (this.bubble.facebookGame) {
				prefs.putInt("SP_E", Bubble.otherCount);
				prefs.putInt("SP_S", Bubble.smsCount);
				prefs.putInt("SP_F", Bubble.facebookCount);
				prefs.putInt("SP_T", Bubble.twitterCount);
				prefs.putInt("SP_G", Bubble.gmailCount);
				prefs.putInt("SP_P", Bubble.missedCallCount);
				// commit writes the counters synchronously before the method returns.
				prefs.commit();
			}
			if (!this.bubble.enabled) {
				// Removing handlerTask before posting it queues it once instead of stacking it on
				// every hide.
				this.bubble.handler.removeCallbacks(this.bubble.handlerTask);
				this.bubble.handler.post(this.bubble.handlerTask);
			}
		}
	}
}
