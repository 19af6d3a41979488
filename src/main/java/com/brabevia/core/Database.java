/*
 * Opens or creates the database at version 1; both callbacks are empty, so a new file starts with
 * no tables and an upgrade changes nothing.
 */
package com.brabevia.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database; SqliteHelper.init creates the tables.
 */
public class Database extends SQLiteOpenHelper {
	public Database(Context context) {
		super(context, "kmprinter.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
