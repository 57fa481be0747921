/*
 * Opens BubbleSettings and closes the details screen, which then saves its text through onPause
 * without a broadcast.
 */
package com.galrotor.todo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galrotor.bubbles.donate.BubbleSettings;

final class SettingsClickListener implements View.OnClickListener {
	
	private TodoDetails details;

	SettingsClickListener(TodoDetails todoDetails) {
		this.details = todoDetails;
	}

	@Override
	public final void onClick(View v) {
		// Open settings activity.
		Intent intent = new Intent(details, BubbleSettings.class);
		details.startActivity(intent);
		// The result is set before finish so the caller, if any, receives RESULT_OK.
		details.setResult(Activity.RESULT_OK);
		details.finish();
	}
}
