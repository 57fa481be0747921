package com.galrotor.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotor.bubbles.donate.R;
import com.flurry.android.FlurryAgent;

/**
 * Shows currently selected todo item
 */
public class TodoDetails extends Activity {

	/**
	 * Package-visible so CheckedChangeListener can change the image.
	 */
	ImageView bubbleIcon;
	private TodoDatabase database;
	private CheckBox checkBox;
	private EditText summaryField;
	private Long todoId;

	/**
	 * Load the last selected todo to be displayed by the current edit dialog
	 */
	private void loadTodo() {

		if (todoId != null) {

			Cursor cursor = database.queryTodo(todoId);
			// The activity then deactivates and requeries this cursor along with its own
			// lifecycle.
			startManagingCursor(cursor);

			int category = cursor.getInt(cursor.getColumnIndexOrThrow(TodoDatabase.TODO_CATEGORY));
			if (category == 1) {
				bubbleIcon.setImageResource(R.drawable.alert_white_small);
				checkBox.setChecked(true);
			} else {
				bubbleIcon.setImageBitmap(null);
				checkBox.setChecked(false);
			}

			summaryField.setText(cursor.getString(cursor.getColumnIndexOrThrow(TodoDatabase.TODO_SUMMARY)));
		}
	}

	/**
	 * Persist the contents of the summary field in the todo store
	 *
	 * @param raiseTodoNotification If we should send a broadcast to the notfication service
	 */
	final void saveTodo(boolean raiseTodoNotification) {

		int category = 0;
		if (checkBox.isChecked()) {
			category = 1;
		}

		String todoText = summaryField.getText().toString();

		long rowId = -1;

		//if its new
		if (todoId == null && todoText != null && todoText.length() > 0) {
			// Empty text with no row creates nothing, and rowId stays -1, so no broadcast follows.
			rowId = database.insertTodo(category, todoText);
			// insertTodo returns -1 on error. Only a positive id is kept, so later saves update
			// this row instead of inserting a copy.
			if (rowId > 0)
				todoId = rowId;
			//if already in the db
		} else if (todoId != null) {
			// The date is not changed on update, and empty text is stored as is.
			database.updateTodo(todoId, category, todoText);
			rowId = todoId;
		}

		// Both a request and a stored row are needed. onPause passes false, so leaving the screen
		// never raises a bubble.
		if (raiseTodoNotification && rowId > 0) {

			FlurryAgent.logEvent("todo");

			Toast.makeText(this, "Bubble added", Toast.LENGTH_SHORT).show();

			Intent messageIntent = new Intent("com.galrotor.bubbles.fbreceiver");
			messageIntent.putExtra("todo_type", category);
			messageIntent.putExtra("todo_string", todoText);
			messageIntent.putExtra("todo_id", rowId);
			sendBroadcast(messageIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.database = new TodoDatabase(this);
		// Must open before loadTodo and any listener touches the database.
		this.database.open();

		setContentView(R.layout.todo_edit);

		checkBox = (CheckBox) findViewById(R.id.checkBox1);
		checkBox.setOnCheckedChangeListener(new CheckedChangeListener(this));


		summaryField = (EditText) findViewById(R.id.todo_edit_summary);
		// Gives the keyboard a done action, which EditorActionListener handles by saving and
		// closing.
		summaryField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		summaryField.setOnFocusChangeListener(new FocusChangeListener(this));
		// The focus listener is attached first, so this request already makes the keyboard stay
		// visible.
		summaryField.requestFocus();
		summaryField.setOnEditorActionListener(new EditorActionListener(this));

		((Button) findViewById(R.id.todo_settings_button)).setOnClickListener(new SettingsClickListener(this));

		//The icon shown for todo bubbles
		bubbleIcon = (ImageView) findViewById(R.id.imgv);
		// Blank until loadTodo or the checkbox sets it.
		bubbleIcon.setImageBitmap(null);


		final Button saveTodoButton = (Button) findViewById(R.id.todo_edit_button);

		todoId = null;
		Bundle extras = getIntent().getExtras();
		// Restores the id stored by onSaveInstanceState, for example after a rotation.
		todoId = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable(TodoDatabase.TODO_ID);
		if (extras != null) {
			todoId = extras.getLong(TodoDatabase.TODO_ID);
		}

		// Runs only after the id is resolved and every field is bound.
		loadTodo();

		saveTodoButton.setOnClickListener(new SaveClickListener(this));

		((Button) findViewById(R.id.todo_list)).setOnClickListener(new OpenListClickListener(this));

		//show the tip only once
		SharedPreferences prefs = getSharedPreferences("bubblesettings", Context.MODE_PRIVATE);

		final boolean todo = prefs.getBoolean("todo", false);
		if (!todo) {

			LinearLayout layout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			TextView descView = new TextView(this);
			descView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			descView.setText("Tip: \nDrop the application icon on the home screen for super fast access to todos");
			layout.addView(descView);
			descView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.bubbles_launch);
			builder.setTitle("Notification Bubbles").setView(layout)
					.setPositiveButton("OK", null).show();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("todo", true);
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			this.database.close();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		todoId = null;
		summaryField.setText("");
		checkBox.setChecked(false);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			todoId = extras.getLong(TodoDatabase.TODO_ID);
		}

		loadTodo();
	}

	@Override
	protected void onPause() {
		super.onPause();

		//saves the todo for when the save button is not clicked
		saveTodo(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveTodo(false);
		outState.putSerializable(TodoDatabase.TODO_ID, todoId);
	}
}
