/*
 * Creates the SQLite file behind FacebookProvider, which opens it as "facebook.db".
 * SQLiteOpenHelper calls onCreate to build the friends table on first open, and calls onUpgrade
 * when the stored version is lower than DATABASE_VERSION.
 */
package com.galrotor.facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class FacebookDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper as the schema version. Raising it makes existing installs run
	 * onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION= 1;

    FacebookDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // _id is the row id, so the URI that insert returns addresses the new row. The column selected
        // defaults to 0.
        db.execSQL("CREATE TABLE friends(_id INTEGER PRIMARY KEY, text STRING,selected INTEGER DEFAULT 0,photo_data BLOB);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	// Any stored version below 20 drops the friends table and rebuilds it, so every stored row
    	// is lost.
    	if (oldVersion < 20) {
            Log.w("FacebookDatabase", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        	db.execSQL("DROP TABLE IF EXISTS friends");
        	onCreate(db);
    	}
    }
}
