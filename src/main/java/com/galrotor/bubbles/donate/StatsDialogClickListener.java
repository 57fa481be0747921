package com.galrotor.bubbles.donate;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK of the "Check your stats!" dialog: opens Facebook, where the popping stats are.
 */
final class StatsDialogClickListener implements DialogInterface.OnClickListener {
	private BubbleSettings settings;

	StatsDialogClickListener(BubbleSettings settings) {
		this.settings = settings;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			settings.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/")));
		} catch (ActivityNotFoundException e) {
		}
	}
}
