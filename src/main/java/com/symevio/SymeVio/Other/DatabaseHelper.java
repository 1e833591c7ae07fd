/*
 * Creates the two tables in the file "symevio.db" at schema version 1; table names come from the
 * Table enum, so the SQL and its callers share them.
 */
package com.symevio.SymeVio.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the beacons (DBBeaconsAdapter) and the queued events (DBEventsAdapter).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public enum Table {
		BEACONS("beacons"), EVENTS("events");

		private final String name;

		Table(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public DatabaseHelper(Context context) {
		// Raising this version number runs onUpgrade.
		super(context, "symevio.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Table.BEACONS.getName() + " (_id INTEGER PRIMARY KEY, uuid TEXT, major INTEGER, minor INTEGER, "
				+ "date_available TEXT, enabled INTEGER, message TEXT, redirect TEXT, distance TEXT, latitude REAL, longitude REAL, timeout INTEGER)");
		// AUTOINCREMENT keeps event ids from being reused after deletes; beacon ids are plain
		// primary keys.
		db.execSQL("CREATE TABLE " + Table.EVENTS.getName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, created INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops both tables with all their rows and recreates them empty.
		db.execSQL("DROP TABLE IF EXISTS " + Table.BEACONS.getName());
		db.execSQL("DROP TABLE IF EXISTS " + Table.EVENTS.getName());
		onCreate(db);
	}
}
