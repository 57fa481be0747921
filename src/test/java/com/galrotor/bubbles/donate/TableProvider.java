/*
 * Serves the tests' SMS inbox and call log from one in-memory SQLite database, registered under
 * the "sms" and "call_log" authorities so each content query the app makes is answered from table
 * "sms" or "calls". install() has to run before sms(), call() or any query, since it creates the
 * database and both tables; each call replaces the database with an empty one.
 */
package com.galrotor.bubbles.donate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's SMS inbox and call log for the tests: tables "sms" and "calls" of one database.
 */
public class TableProvider extends ContentProvider {

	/**
	 * Static so every provider instance and the test helpers share one database.
	 */
	static SQLiteDatabase db;
	/** The cursor of the latest query. */
	static Cursor last;

	static void install() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, read INTEGER)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, new INTEGER, name TEXT)");
		// One provider per authority; query picks the table from the authority.
		Robolectric.buildContentProvider(TableProvider.class).create("sms");
		Robolectric.buildContentProvider(TableProvider.class).create("call_log");
	}

	static void sms(String address, long date, int read) {
		db.execSQL("INSERT INTO sms (address, date, read) VALUES (?, ?, ?)", new Object[] { address, date, read });
	}

	static void call(String number, String name, int type) {
		// Calls are always inserted with date 0 and new set to 1; a test marks one as seen by
		// setting new to 0 afterwards.
		db.execSQL("INSERT INTO calls (number, date, type, new, name) VALUES (?, 0, ?, 1, ?)", new Object[] { number, type, name });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any authority but "sms" reads calls; the cursor is kept in last so a test can check that
		// the app closed it.
		return last = db.query(uri.getAuthority().equals("sms") ? "sms" : "calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
