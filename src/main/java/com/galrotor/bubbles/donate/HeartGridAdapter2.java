package com.galrotor.bubbles.donate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * As HeartPickerAdapter, for the second heart ("hearts_color2").
 */
final class HeartGridAdapter2 extends BaseAdapter {
	private DialogPrefHeart2 dialog;
	private Context context;
	private Bitmap greyHeart, whiteHeart;

	HeartGridAdapter2(DialogPrefHeart2 dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
		greyHeart = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.heart_noring_grey)).getBitmap();
		whiteHeart = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.heart_noring_white)).getBitmap();
	}

	public final int getCount() {
		return BubbleItem.colors.length + 1;
	}

	public final Object getItem(int position) {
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
			Bitmap bitmap = Bitmap.createBitmap(greyHeart.getWidth(), greyHeart.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			BubbleItem.drawColored(canvas, greyHeart, BubbleItem.colors[position]);
			canvas.drawBitmap(whiteHeart, 0, 0, null);
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.heart);
		}
		boolean selected = dialog.prefs.getInt("hearts_color2", BubbleItem.colors.length) == position;
		image.setBackgroundDrawable(selected ? context.getResources().getDrawable(R.drawable.shape) : null);
		return image;
	}
}
