package com.galrotor.todo;

import android.widget.CompoundButton;

import com.galrotor.bubbles.donate.R;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	
	private TodoDetails details;

	CheckedChangeListener(TodoDetails todoDetails) {
		this.details = todoDetails;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
									   boolean isChecked) {
		// Only the icon is updated here. The category is read from the checkbox on save.
		if (isChecked) {
			details.bubbleIcon.setImageResource(R.drawable.alert_white_small);
		} else {
			details.bubbleIcon.setImageBitmap(null);
		}
	}
}
