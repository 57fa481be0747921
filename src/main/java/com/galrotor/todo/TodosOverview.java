package com.galrotor.todo;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galrotor.bubbles.donate.R;

/**
 * Shows the full todo list as persisted on this device.
 */
public class TodosOverview extends ListActivity {

	TodoDatabase database;

	private Cursor cursor;

	/**
	 * Updates the todo list whenever one of the todos is changed.
	 */
	final void reloadList() {

		// A new cursor is made on each reload. startManagingCursor ties it to the activity
		// lifecycle; the one it replaces is released once the new adapter is set.
		Cursor old = cursor;
		cursor = database.queryAll();

		startManagingCursor(cursor);

		String[] from = new String[]{TodoDatabase.TODO_SUMMARY, TodoDatabase.TODO_DATE};
		int[] to = new int[]{R.id.label, R.id.label2};

		// Now create a cursor adapter and set it to display using our row
		TodoCursorAdapter adapter =
				new TodoCursorAdapter(this, cursor, from, to);
		setListAdapter(adapter);
		if (old != null) {
			stopManagingCursor(old);
			old.close();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		reloadList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST + 1: {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

				// info.id is the row _id, because the adapter is backed by a cursor with an _id
				// column.
				database.deleteTodo(info.id, false);

				reloadList();
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.todo_list);
		getListView().setDividerHeight(2);

		this.database = new TodoDatabase(this);
		this.database.open();

		((Button) findViewById(R.id.todo_deleteall_button)).setOnClickListener(new DeleteAllClickListener(this));

		reloadList();
		registerForContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, Menu.FIRST + 1, 0, R.string.menu_delete);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Open todo edit activity.
		Intent intent = new Intent(this, TodoDetails.class);
		intent.putExtra(TodoDatabase.TODO_ID, id);
		startActivity(intent);

		finish();
	}
}
