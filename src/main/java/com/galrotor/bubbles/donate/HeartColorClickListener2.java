/*
 * Saves the tapped grid position as "hearts_color2" in DialogPrefHeart2's preferences, then
 * dismisses that dialog if getDialog returns one.
 */
package com.galrotor.bubbles.donate;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

final class HeartColorClickListener2 implements AdapterView.OnItemClickListener {
	private DialogPrefHeart2 dialog;

	HeartColorClickListener2(DialogPrefHeart2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		dialog.prefs.edit().putInt("hearts_color2", position).commit();
		final Dialog d = dialog.getDialog();
		if (d != null) {
			d.dismiss();
		}
	}
}
