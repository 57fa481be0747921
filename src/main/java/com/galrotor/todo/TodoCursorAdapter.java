package com.galrotor.todo;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galrotor.bubbles.donate.R;

final class TodoCursorAdapter extends SimpleCursorAdapter {

	public TodoCursorAdapter(Context context, Cursor cursor, String[] from,
							 int[] to) {
		super(context, R.layout.todo_row, cursor, from, to);
	}

	@Override
	public final void setViewText(TextView textView, String text) {
		// The label2 column holds the date as epoch milliseconds, for example 1000 becomes a
		// relative span such as "x hours ago". A non-numeric value throws NumberFormatException.
		super.setViewText(textView, textView.getId() == R.id.label2
				? (String) DateUtils.getRelativeTimeSpanString(Long.parseLong(text)) // Returns a relative time.
				: text);
	}
}
