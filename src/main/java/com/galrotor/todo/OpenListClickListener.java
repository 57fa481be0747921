package com.galrotor.todo;

import android.content.Intent;
import android.view.View;

final class OpenListClickListener implements View.OnClickListener {
	
	private TodoDetails details;
	
	OpenListClickListener(TodoDetails todoDetails) {
		this.details = todoDetails;
	}

	/** Open todo list activity. */
	public final void onClick(View v) {
		Intent intent = new Intent(details, TodosOverview.class);
		details.startActivity(intent);
	}
}
