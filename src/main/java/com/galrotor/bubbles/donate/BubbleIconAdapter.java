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
 * Grid of bubble colour choices: one tinted bubble per colour and a last clear one; the selected
 * ones get the highlight background.
 */
final class BubbleIconAdapter extends BaseAdapter {
	private DialogPref dialog;
	private Context context;
	private Bitmap greyBubble, whiteBubble;

	BubbleIconAdapter(DialogPref dialog, Context context) {
		this.dialog = dialog;
		this.context = context;
		greyBubble = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bubble_big2)).getBitmap();
		whiteBubble = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bubble_big2_white)).getBitmap();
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
			Bitmap bitmap = Bitmap.createBitmap(greyBubble.getWidth(), greyBubble.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			BubbleItem.drawColored(canvas, greyBubble, BubbleItem.colors[position]);
			canvas.drawBitmap(whiteBubble, 0, 0, null);
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.bubble_medium_single);
		}
		boolean selected = dialog.selectedColors != null && dialog.selectedColors.contains(position + ",");
		image.setBackgroundDrawable(selected ? dialog.shapeDrawable : null);
		return image;
	}
}
