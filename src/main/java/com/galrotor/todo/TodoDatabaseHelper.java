package com.galrotor.todo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the "todo" table that TodoDatabase works on.
 */
final class TodoDatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	TodoDatabaseHelper(Context context) {
		super(context, "todos.db", null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER NOT NULL, summary TEXT, date INTEGER NOT NULL);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS todo");
		onCreate(db);
	}
}
