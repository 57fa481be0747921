package com.galrotor.bubbles.donate;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

final class HeartColorClickListener implements AdapterView.OnItemClickListener {
	private DialogPrefHeart dialog;

	HeartColorClickListener(DialogPrefHeart dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// As HeartColorClickListener2, for the first heart.
		dialog.prefs.edit().putInt("hearts_color", position).commit();
		final Dialog d = dialog.getDialog();
		if (d != null) {
			d.dismiss();
		}
	}
}
