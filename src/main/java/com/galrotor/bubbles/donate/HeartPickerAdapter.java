/*
 * Supplies the heart colour choices for DialogPrefHeart: one tinted heart per BubbleItem.colors
 * entry, then the stock heart image as the last slot. Each view is drawn by tinting the grey heart
 * and laying the white heart over it, and the slot matching the stored "hearts_color" preference
 * gets a background to mark it as chosen. The two heart bitmaps, paint and background are built
 * once in the constructor and reused for every view.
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

final class HeartPickerAdapter extends BaseAdapter {
	private Context context = null;

    public HeartPickerAdapter(DialogPrefHeart dialog, Context c) {
        heart = dialog;
        context = c;
        grey_heart_bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.heart_noring_grey)).getBitmap();
        metrics = context.getResources().getDisplayMetrics();
        white_heart_bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.heart_noring_white)).getBitmap();
        bg = context.getResources().getDrawable(R.drawable.shape);
        
        paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    @Override
    public final int getCount() {
        // The extra slot at index colors.length is the default heart, which is also the
        // preference default.
        return BubbleItem.colors.length + 1;
    }

    @Override
    public final Object getItem(int position) {
        // No item object is supplied; callers go by the position, which getItemId returns
        // unchanged.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call builds a new view and, for coloured slots, a
        // new bitmap.
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(
        	AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        if (position < BubbleItem.colors.length) {
	        int color = BubbleItem.colors[position];
	        
	        // The canvas takes the grey heart's size scaled to the display, and the white heart is
	        // drawn on it at the origin, over the tint.
	        Bitmap bitmap = Bitmap.createBitmap(grey_heart_bitmap.getScaledWidth(metrics),
	        		grey_heart_bitmap.getScaledHeight(metrics), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	
	        BubbleItem.drawColored(canvas, grey_heart_bitmap, color);
	        canvas.drawBitmap(white_heart_bitmap, 0, 0, paint);
	        
	        imageView.setImageBitmap(bitmap);
        } else {
        	imageView.setImageResource(R.drawable.heart);
        }
        
        // The default equals colors.length, so with no saved choice the last slot, the stock
        // heart, is marked; with six colours that is position 6.
        if (heart.prefs.getInt("hearts_color", BubbleItem.colors.length) == position) {
        	imageView.setBackgroundDrawable(bg);
        } else {
        	imageView.setBackgroundDrawable(null);
        }

        return imageView;
    }
    
    private Bitmap white_heart_bitmap;
    private Paint paint;
    private Drawable bg;
    private Bitmap grey_heart_bitmap;
    private DisplayMetrics metrics;
    
    private DialogPrefHeart heart;
}
