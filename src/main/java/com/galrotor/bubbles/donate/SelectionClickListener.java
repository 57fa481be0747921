package com.galrotor.bubbles.donate;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Selects or unselects the clicked bubble colour, stored as its "i," entry.
 */
final class SelectionClickListener implements AdapterView.OnItemClickListener {
	private DialogPref dialog;

	SelectionClickListener(DialogPref dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		String entry = position + ",";
		if (!dialog.selectedColors.remove(entry)) {
			dialog.selectedColors.add(entry);
		}
		((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
	}
}
