package com.galrotor.todo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 *  Todo store: if category is set to 1 its a todo otherwise is a simple
 *  bubble. A summary and a creation date are also part of the schema.
 */
public final class TodoDatabase {

	public static final String TODO_SUMMARY = "summary";
	public static final String TODO_CATEGORY = "category";
	public static final String TODO_ID = "_id";
	public static final String TODO_DATE = "date";
	private static final String DATABASE_TABLE = "todo";
	private SQLiteDatabase db;
	private TodoDatabaseHelper helper;
	private Context context;

	public TodoDatabase(Context context) {
		this.context = context;
	}

	private static ContentValues buildValues(int category, String summary) {
		ContentValues values = new ContentValues();
		values.put(TODO_CATEGORY, category);
		values.put(TODO_SUMMARY, summary);
		values.put(TODO_DATE, System.currentTimeMillis());
		return values;
	}

	/**
	 * Adds a todo item to the todo store.
	 *
	 * @return The new todo item row id or -1 if an error occurred
	 */
	public final long insertTodo(int category, String summary) {
		ContentValues initialValues = buildValues(category, summary);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Return a Cursor positioned at the todo that matches the given rowId
	 *
	 * @param rowId id of todo to retrieve
	 * @return Cursor positioned to matching todo, if found
	 */
	public final Cursor queryTodo(final long rowId) {

		// rowId is a long, so concatenating it into the clause is limited to digits.
		Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{TODO_ID, TODO_CATEGORY, TODO_SUMMARY},
				TODO_ID + "=" + rowId, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Open or create the todos database.
	 *
	 * @return same todo store instance that can be used to perform database
	 *         operations
	 * @throws SQLException if the todos database could be neither opened nor
	 *                      created
	 */
	public final TodoDatabase open() {
		helper = new TodoDatabaseHelper(this.context);
		db = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Update the todo
	 *
	 * @param rowId     id of todo to update
	 * @param category     todo category
	 * @param summary todo summary text
	 * @return true if the todo was successfully updated, false otherwise
	 */
	public final boolean updateTodo(final long rowId, final int category,
									final String summary) {
		ContentValues args = buildValues(category, summary);
		args.remove(TODO_DATE);
		return db.update(DATABASE_TABLE, args, TODO_ID + '=' + rowId, null) > 0;
	}

	/**
	 * Delete the todo with the given rowId or all the todos if a clearAll flag is set
	 *
	 * @param rowId    id of todo to delete
	 * @param clearAll if all the todos should be deleted
	 * @return true if deleted, false otherwise
	 */
	public final boolean deleteTodo(long rowId, boolean clearAll) {
		// A null where clause deletes every row. The rowId is ignored when clearAll is true.
		return db.delete(DATABASE_TABLE, clearAll ? null : TODO_ID + '=' + rowId, null) > 0;
	}

	public final void close() {
		// Closing the helper also closes db. open must be called again before any further use.
		helper.close();
	}

	/**
	 * Return a Cursor over the list of all todo in the database
	 *
	 * @return Cursor over all todos
	 */
	public final Cursor queryAll() {
		// Newest first by the date in milliseconds.
		return db.query(DATABASE_TABLE, new String[]{TODO_ID, TODO_CATEGORY, TODO_SUMMARY, TODO_DATE},
				null, null, null, null, TODO_DATE + " DESC");
	}
}
