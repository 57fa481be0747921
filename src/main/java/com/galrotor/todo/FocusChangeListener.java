package com.galrotor.todo;

import android.view.View;
import android.view.WindowManager;

final class FocusChangeListener implements View.OnFocusChangeListener {
	
	private TodoDetails details;

	FocusChangeListener(TodoDetails todoDetails) {
		this.details = todoDetails;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Forces the keyboard to show whenever the summary field gains focus.
			details.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
