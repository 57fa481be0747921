/*
 * Serves the friends table through two content URIs: FRIENDS for the whole table and FRIENDS/# for
 * one row. onCreate opens one writable database that every other method then uses. Each insert,
 * update and delete calls notifyChange, so cursors that query registered for a URI are told to
 * reload.
 */
package com.galrotor.facebook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Persist the list of selected friends
 */
public class FacebookProvider extends ContentProvider {

	/**
	 * Base for the URIs insert returns, whatever URI the caller passed.
	 */
	private static Uri contentUri = Uri.parse("content://com.galrotor.facebook_bubble/FRIENDS");
	/**
	 * Maps a URI to 1 for the whole table, 2 for one row, or NO_MATCH, which delete, update and
	 * getType reject.
	 */
	private static final UriMatcher uriMatcher;
	/** Will be initialized to a valid db instance in onCreate */
	private SQLiteDatabase db;

	private FacebookDatabaseHelper dbHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.galrotor.facebook_bubble", "FRIENDS", 1);
		// The # segment matches digits only, so FRIENDS/abc falls to NO_MATCH.
		uriMatcher.addURI("com.galrotor.facebook_bubble", "FRIENDS/#", 2);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArguments) {
		int dbDeletions = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			dbDeletions = db.delete("friends", where, whereArguments);
			break;
		case 2:
			// Path segment 0 is FRIENDS and segment 1 is the row id, and the id is ANDed with the
			// caller's clause. For example, FRIENDS/7 with where "selected=1" deletes with "_id =
			// 7 AND (selected=1)".
			dbDeletions = db.delete("friends", "_id = " + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArguments);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return dbDeletions;
	}

	@Override
	public String getType(Uri uri) {
		String retVal = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			retVal = "com.galrotor.facebook/all";
			break;
		case 2:
			retVal = "com.galrotor.facebook/item";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return retVal;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long rowID = db.insert("friends", "", values);

		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(contentUri, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Creates new instance of this {@code ContentProvider}.
	 * 
	 * @return True if the {@code ContentProvider} is created successfully, false otherwise.
	 */
	@Override
	public boolean onCreate() {
		try {
			// A failure here returns false, which tells the platform the provider could not start.
			dbHelper = new FacebookDatabaseHelper(getContext(), "facebook.db");
		} catch (Exception e) {
			Log.e("FacebookDatabase", "Failed to create content provider.", e);
			return false;
		}
		// Every CRUD method relies on db being set by this line.
		db = dbHelper.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("friends");

		// Only a single-row URI adds the id restriction. Any other URI reads the whole table,
		// filtered only by selection.
		if (uriMatcher.match(uri) == 2) {
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
		}

		// With no sort order given, rows come back in _id order.
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = "_id";
		}

		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers the cursor for the query URI, so notifyChange on that URI from the writing
		// methods reaches it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			count = db.update("friends", values, selection, selectionArgs);
			break;
		case 2:
			// Builds the row filter the same way delete does: the id from path segment 1, ANDed
			// with any selection.
			count = db.update("friends", values, "_id = " + uri.getPathSegments().get(1)
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
