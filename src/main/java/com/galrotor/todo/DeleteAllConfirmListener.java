/*
 * Runs when the user confirms the delete-all dialog opened by DeleteAllClickListener. It reaches
 * the overview's database through that listener.
 */
package com.galrotor.todo;

import android.content.DialogInterface;

final class DeleteAllConfirmListener
		implements android.content.DialogInterface.OnClickListener {

	private DeleteAllClickListener listener;

	DeleteAllConfirmListener(DeleteAllClickListener deleteAllClickListener) {
		this.listener = deleteAllClickListener;
	}

	public final void onClick(DialogInterface dialog, int which) {
		this.listener.overview.database.deleteTodo(0L, true);
		this.listener.overview.reloadList();
	}
}
