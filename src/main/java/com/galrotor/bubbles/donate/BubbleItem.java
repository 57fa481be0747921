package com.galrotor.bubbles.donate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * One bubble of the wallpaper: its composed bitmap, where it is and how it moves, and what it
 * stands for (type, name, number, contact).
 */
final class BubbleItem {

	/**
	 * The six bubble and heart colours; a colour index at or beyond the length means a clear bubble.
	 */
	static int[] colors = { 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA };

	Bitmap bitmap;
	int width;
	int height;
	float posX;
	float posY;
	String name;
	String number;
	int type;
	long contactId;
	int colorIndex;
	boolean falling;
	/** Set for messages and missed calls until the engine has checked whether they are read. */
	boolean pendingCheck;
	/** Creation time. */
	long timestamp;
	/** A lit pumpkin. */
	boolean revealed = false;
	/** Hearts: 1 opens the contact, anything else dials. */
	long tapAction = -1;
	long resolvedContactId = -1;

	private float speed;
	private int screenWidth;
	private int screenHeight;

	/**
	 * @param finalBitmap the frame is the bubble's bitmap as given (hearts, rebuilt items);
	 *        otherwise the frame, tinted by its colour when it carries an overlay, the overlay,
	 *        the masked picture and the name are composed into a new one.
	 */
	BubbleItem(int screenWidth, int screenHeight, Bitmap frame, Bitmap overlay, String name, String number,
			int type, Bitmap picture, boolean finalBitmap, DisplayMetrics metrics, Bitmap mask, long contactId,
			boolean falling, int colorIndex, int theme) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.name = name;
		this.number = number;
		this.type = type;
		this.contactId = contactId;
		this.falling = falling;
		this.colorIndex = colorIndex;
		timestamp = System.currentTimeMillis();
		pendingCheck = type == 0 || type == 1;

		if (finalBitmap) {
			bitmap = frame;
		} else {
			bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			if (overlay != null && colorIndex >= 0 && colorIndex < colors.length) {
				drawColored(canvas, frame, colors[colorIndex]);
			} else {
				canvas.drawBitmap(frame, 0, 0, null);
			}
			if (overlay != null) {
				canvas.drawBitmap(overlay, 0, 0, null);
			}
			if (picture != null) {
				Bitmap masked = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas maskCanvas = new Canvas(masked);
				maskCanvas.drawBitmap(picture, 0, 0, null);
				if (mask != null) {
					Paint paint = new Paint();
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					maskCanvas.drawBitmap(mask, 0, 0, paint);
				}
				canvas.drawBitmap(masked, (bitmap.getWidth() - masked.getWidth()) / 2,
						(bitmap.getHeight() - masked.getHeight()) / 2, null);
			}
			if (name != null && name.length() > 0) {
				// The counts of TextWrapper slice the text in reading order, one line each, centred.
				String text = name.replace('\n', ' ');
				TextWrapper wrapper = new TextWrapper(bitmap.getWidth(), bitmap.getHeight(), metrics.densityDpi, theme != 0);
				ArrayList<Integer> counts = wrapper.splitText(text);
				float y = (bitmap.getHeight() - counts.size() * wrapper.lineHeight) / 2 - wrapper.paint.ascent();
				int start = 0;
				for (int count : counts) {
					int end = Math.min(text.length(), start + count);
					canvas.drawText(text, start, end, bitmap.getWidth() / 2, y, wrapper.paint);
					start = end;
					y += wrapper.lineHeight;
				}
			}
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		// Notification bubbles come in from below; the others rise from anywhere on the screen.
		speed = falling ? 4f : 1f + (float) Math.random() * 2f;
		posX = (float) Math.random() * Math.max(1, screenWidth - width);
		posY = falling ? screenHeight : (float) Math.random() * screenHeight;
	}

	/**
	 * Draws the grey art in the given colour.
	 */
	static void drawColored(Canvas canvas, Bitmap greyArt, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(new LightingColorFilter(color, 0));
		canvas.drawBitmap(greyArt, 0, 0, paint);
	}

	/**
	 * One frame: falling bubbles rise until the top edge or until blocked beneath another; the
	 * others rise and come back from below, stepping aside while they overlap another (blockingX,
	 * blockingY not -1).
	 */
	final void move(float blockingX, float blockingY, boolean bubbleBlocked) {
		step(-speed, blockingX, blockingY, bubbleBlocked);
	}

	/**
	 * As move, but pumpkins and flakes drift down and come back from the top.
	 */
	final void moveSeasonal(float blockingX, float blockingY, boolean bubbleBlocked) {
		step(speed, blockingX, blockingY, bubbleBlocked);
	}

	private void step(float dy, float blockingX, float blockingY, boolean bubbleBlocked) {
		if (falling) {
			if (!bubbleBlocked && posY > 0) {
				posY = Math.max(posY - speed, 0);
			}
			return;
		}
		if (blockingX != -1 || blockingY != -1) {
			posX += posX < screenWidth / 2 ? -1 : 1;
		}
		posY += dy;
		if (posY + height < 0 || posY > screenHeight) {
			posY = dy < 0 ? screenHeight : -height;
			posX = (float) Math.random() * Math.max(1, screenWidth - width);
		}
	}
}
