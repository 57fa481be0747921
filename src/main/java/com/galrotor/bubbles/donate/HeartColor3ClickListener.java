package com.galrotor.bubbles.donate;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

final class HeartColor3ClickListener implements AdapterView.OnItemClickListener {
	private DialogPrefHeart3 dialog;

	HeartColor3ClickListener(DialogPrefHeart3 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// As HeartColorClickListener2, for the third heart.
		dialog.prefs.edit().putInt("hearts_color3", position).commit();
		final Dialog d = dialog.getDialog();
		if (d != null) {
			d.dismiss();
		}
	}
}
