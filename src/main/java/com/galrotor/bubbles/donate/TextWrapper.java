/*
 * Lays out bubble text in a rounded shape. The constructor picks a text size for the screen
 * density, then sets the allowed height, line count and base line width from the canvas size, with
 * smaller limits when darkenTheme is set. splitText returns how many characters go on each line,
 * built from a list of widths that narrow toward the top and bottom.
 */
package com.galrotor.bubbles.donate;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public final class TextWrapper {
	
	public TextPaint paint;
	public int maxLines;
	public float lineHeight;
	
	private int maxHeight;
	private int lineWidth;

	public TextWrapper(int canvasWidth, int canvasHeight, int density, boolean darkenTheme) {
		paint = new TextPaint();
		paint.setAntiAlias(true);
		
		// Low, medium and high densities get 8, 10 and 12; every other density gets 16.
		if (density == DisplayMetrics.DENSITY_LOW) {
        	paint.setTextSize(8f);
        } else if (density == DisplayMetrics.DENSITY_HIGH) {
        	paint.setTextSize(12f);
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
        	paint.setTextSize(10f);
        } else {
        	paint.setTextSize(16f);
        }
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(2f, 0f, 0f, Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // One line's height is ascent plus descent; ascent is negative, hence the minus.
        lineHeight = (-paint.ascent() + paint.descent());
        
        if (darkenTheme) {
        	maxHeight = (int) (canvasHeight / 1.75d);
	        maxLines = (int) (maxHeight / lineHeight);
	        lineWidth = (int) (canvasWidth / 1.5d);
        } else {
        	maxHeight = (int) (canvasHeight / 1.2d);
	        maxLines = (int) (maxHeight / lineHeight);
	        lineWidth = (int) (canvasWidth / 1.15d);
        }
	}
	
	public final ArrayList<Integer> splitText(String text) {
		
		ArrayList<Integer> maxes = new ArrayList<Integer>();
        // Each entry is lineWidth / (0.75 * i) for i from maxLines down to 2; with maxLines 4 and
        // lineWidth 300 that gives 100, 133 and 200.
        int i = maxLines;
        while (i != 0) {
        	maxes.add((int)(lineWidth / ((1.5d * i) / 2d)));
        	i--;
        	if (i / 2 == 0)
        		break;
        }
        
        
		int start = 0;
		int len = text.length();
		int actualHeight = 0;
		ArrayList<Integer> lineLengths = new ArrayList<Integer>();
		// Walking from the widest entry, each width places two lines: one at the front of the list
		// and one at the end, so the widest lines sit in the middle.
		for (int index = maxes.size() - 1; index >= 0; index--) {
			float currentMax = maxes.get(index);
			
			int count = paint.breakText(text, start, len, true, currentMax, null);
			start = start + count;
			if (start > len) {
				break;
			} else {
				actualHeight = (int) (actualHeight + lineHeight);
				// Lines stop as soon as the running height passes maxHeight, even if text remains.
				if (actualHeight > maxHeight)
					break;
				lineLengths.add(0, count);
				
				count = paint.breakText(text, start, len, true, currentMax, null);
				start = start + count;
				if (start > len) {
					break;
				} else {
					actualHeight = (int) (actualHeight + lineHeight);
					if (actualHeight > maxHeight)
						break;
					lineLengths.add(count);
				}
			}
		}
		return lineLengths;
	}

}
