package com.galrotor.todo;

import android.app.AlertDialog;
import android.view.View;

import com.galrotor.bubbles.donate.R;

/**
 * Asks for confirmation before deleting all the todos when the current button is clicked
 */
final class DeleteAllClickListener implements View.OnClickListener {
	
	/**
	 * Package-visible so DeleteAllConfirmListener can reach the database and reload.
	 */
	final TodosOverview overview;

	DeleteAllClickListener(TodosOverview todosOverview) {
		this.overview = todosOverview;
	}

	@Override
	public final void onClick(View v) {
		// Nothing is deleted until the user confirms.
		AlertDialog.Builder builder = new AlertDialog.Builder(overview);
		builder.setIcon(R.drawable.alert_white_small);
		builder.setTitle("Delete all?").setPositiveButton("Yes", new DeleteAllConfirmListener(this))
		.setNegativeButton("No", null).show();
	}
}
