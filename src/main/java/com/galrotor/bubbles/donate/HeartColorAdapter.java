/*
 * Supplies the cells of a heart colour grid for DialogPrefHeart3. Positions below
 * BubbleItem.colors.length show the grey heart tinted with that colour by BubbleItem.drawColored,
 * with the white heart drawn over it. The last position shows the plain heart resource. The cell
 * whose position equals the stored "hearts_color3" value gets the selectedBackground drawable.
 * Both heart bitmaps, the metrics and the paint are loaded once in the constructor and shared by
 * every cell.
 */
package com.galrotor.bubbles.donate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid of heart colour choices: one tinted heart per entry in BubbleItem.colors plus a final
 * default heart.
 */
final class HeartColorAdapter extends BaseAdapter {
	private DialogPrefHeart3 dialog;
	private Context context = null;
	private Paint paint;
	private Bitmap greyHeart, whiteHeart;
	private DisplayMetrics metrics;
	private Drawable selectedBackground;

	public HeartColorAdapter(DialogPrefHeart3 dialog, Context context) {
		super();
		this.dialog = dialog;
		this.context = context;
		this.greyHeart = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.heart_noring_grey)).getBitmap();
		this.metrics = context.getResources().getDisplayMetrics();
		this.whiteHeart = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.heart_noring_white)).getBitmap();
		this.selectedBackground = context.getResources().getDrawable(R.drawable.shape);
		paint = new Paint(); 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER) ); 
	}

	public final int getCount() {
		// One slot past colors.length holds the default heart; for example, 8 colours give 9
		// cells.
		return BubbleItem.colors.length + 1;
	}

	public final Object getItem(int position) {
		// Cells are identified only by position, which getItemId returns.
		return null;
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = new ImageView(context);
		image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		if (position < BubbleItem.colors.length) {
			final int color = BubbleItem.colors[position];
			
			// The bitmap uses the grey heart's size scaled for the display density, so the tinted
			// heart and the overlay fit it.
			final Bitmap bitmap = Bitmap.createBitmap(greyHeart.getScaledWidth(metrics),
					                                  greyHeart.getScaledHeight(metrics),
					                                  Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			BubbleItem.drawColored(canvas, greyHeart, color);
			// The white heart is drawn over the tinted one at the origin with SRC_OVER blending.
			canvas.drawBitmap(whiteHeart, 0, 0, paint);
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.heart);
		}
		// With no stored value the default is colors.length, which marks the last default
		// heart as selected.
		if (dialog.prefs.getInt("hearts_color3",
				BubbleItem.colors.length) == position) {
			image.setBackgroundDrawable(selectedBackground);
		} else {
			image.setBackgroundDrawable(null);
		}
		return image;
	}
}
