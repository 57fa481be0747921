package com.galrotor.todo;

import android.app.Activity;
import android.view.View;

final class SaveClickListener implements View.OnClickListener {
	
	private TodoDetails details;

	SaveClickListener(TodoDetails todoDetails) {
		this.details = todoDetails;
	}

	/** Save todo. */
	public final void onClick(View v) {
		// Saves with a notification. onPause then saves again without one.
		details.saveTodo(true);
		details.setResult(Activity.RESULT_OK);
		details.finish();
	}
}
