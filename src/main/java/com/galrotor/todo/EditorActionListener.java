package com.galrotor.todo;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {
	
	private TodoDetails details;

	EditorActionListener(TodoDetails todoDetails) {
		this.details = todoDetails;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action other than a shift key event saves, notifies and closes, as the save
		// button does.
		// Leave key events with shift held to the text field
		if (event != null) {
			if (event.isShiftPressed()) {
				// Returning false lets the field handle the key itself.
				return false;
			}
		}
		details.saveTodo(true);
		details.setResult(Activity.RESULT_OK);
		details.finish();
		return true;
	}
}
