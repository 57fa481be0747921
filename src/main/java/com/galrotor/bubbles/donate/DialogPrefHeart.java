/*
 * Dialog preference showing a colour grid built by HeartPickerAdapter, with taps handled by
 * HeartColorClickListener; both receive this preference.
 */
package com.galrotor.bubbles.donate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class DialogPrefHeart extends DialogPreference{

	private GridView gridView;
	
	SharedPreferences prefs;
	
	public DialogPrefHeart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.main);
				
		prefs = context.getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);

		// Null text drops the OK button, so the dialog offers only its negative button and a grid
		// tap is the only way to choose.
		setPositiveButtonText(null);
	}
	
	@Override
	protected View onCreateDialogView() {
		
		View v =  super.onCreateDialogView();
		
		gridView = (GridView) v.findViewById(R.id.gridView1);
		
		HeartPickerAdapter adapter = new HeartPickerAdapter(this, v.getContext()); 
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new HeartColorClickListener(this));
		
		return v;
	}
}
