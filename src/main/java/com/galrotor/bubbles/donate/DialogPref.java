/*
 * Dialog preference showing a grid of bubble colours through BubbleIconAdapter. The chosen entries
 * live in selectedColors and are saved to bubbles_color2 as comma-terminated tokens when the
 * dialog is confirmed.
 */
package com.galrotor.bubbles.donate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Iterator;

public class DialogPref extends DialogPreference{

	private GridView gridView;
	
	private int colorIndex = 0;
	
	ArrayList<String> selectedColors;
		
	Drawable shapeDrawable;
	
	private SharedPreferences prefs;
	
	public DialogPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.main);
		prefs = context.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);
	}

	@Override
	protected View onCreateDialogView() {
		
		View v =  super.onCreateDialogView();
		
		gridView = (GridView) v.findViewById(R.id.gridView1);
		
		BubbleIconAdapter adapter = new BubbleIconAdapter(this, v.getContext()); 

		shapeDrawable = v.getContext().getResources().getDrawable(R.drawable.shape);
		
		gridView.setAdapter(adapter);
		
		// Loaded from storage only the first time; reopening the dialog on the same preference
		// keeps the in-memory list.
		if (selectedColors == null)
		{			
			selectedColors = new ArrayList<String>();

			// The default token is the length of BubbleItem.colors, used when nothing is stored.
			String defaultSel = String.valueOf(BubbleItem.colors.length);
			
			String selectedC = prefs.getString("bubbles_color2", defaultSel + ",");

			if (selectedC.length() <= 0)
			{			
				selectedColors.add(defaultSel + ",");
			}
			else
			{
				// Splits off one comma-terminated token per pass: "2,5," yields "2," and leaves
				// "5,", then "5," leaves "", which ends the loop.
				while(selectedC.length() > 0)
				{
					String selected = selectedC.substring(0, selectedC.indexOf(",") + 1);
					
					selectedC = selectedC.replaceFirst(selected, "");
					
					selectedColors.add(selected);
				}
			}
		}
		
		gridView.setOnItemClickListener(new SelectionClickListener(this));
		
		return v;
	}
	

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// Cancelling writes nothing but keeps the list as edited in memory.
		if (positiveResult)
		{
			String ex = "";
			
			Iterator<String> it = selectedColors.iterator();
			
			while (it.hasNext())
			{
				ex += it.next();
			}
			
			// An empty selection is replaced by the default token, both in storage and in the
			// list.
			if (ex.length() <= 0)
			{
				ex = String.valueOf(BubbleItem.colors.length) + ",";
				selectedColors.add(ex);
			}
			
			prefs.edit().putString("bubbles_color2", ex).commit();
		}
	}
	
	

	
}
