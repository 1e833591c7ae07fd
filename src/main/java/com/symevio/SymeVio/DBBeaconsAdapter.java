/*
 * Stores and reads beacon rows in one SQLite table through a writable database that open() obtains
 * from DatabaseHelper and close() releases, so open() must run before any other method.
 * Availability is kept as a "yyyy-MM-dd HH:mm:ss" text column. New rows start at the epoch, and
 * setBeaconShowed pushes the date into the future. The queries compare it as a string with the
 * current time formatted the same way, which orders correctly because every field is zero-padded
 * and fixed-width. The enabled flag is stored as 1 or 0 and can be cleared for every row at once.
 */
package com.symevio.SymeVio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.symevio.SymeVio.Other.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBBeaconsAdapter
{

	public static final String KEY_ID = "_id";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_DATE_AVAILABLE = "date_available";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_REDIRECT = "redirect";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_TIMEOUT = "timeout";

	final String tableName = DatabaseHelper.Table.BEACONS.getName();
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private Context context = null;
		
	public DBBeaconsAdapter(final Context ctx) {
		context = ctx;
	}
	
    /**
     * Returns this so construction and opening can be chained; dbHelper and database are only
     * assigned here.
     */
    public DBBeaconsAdapter open() throws SQLException {
    	dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Requires a prior open(), since dbHelper is null until then.
     */
    public void close() {
    	dbHelper.close();
    }

	public boolean disableAllBeacons(){
	// 	set all beacons not enabled
	
		ContentValues updateValues = new ContentValues(); 
		updateValues.put(KEY_ENABLED, 0);
		// With no where clause every row is updated; an empty table yields false because no row
		// changed.
		return database.update(tableName, updateValues, null, null) > 0;
	}

	public boolean setBeaconShowed(int _id, int timeout){
	// 	next time avaliable depending on timeout
	
		Calendar c = Calendar.getInstance();
		// Example: timeout 30 at 10:00 stores 10:30 the same day; zero or negative pushes the date
		// a century out, which keeps the beacon out of the date-filtered queries.
		if (timeout > 0)
		{
			c.add(Calendar.MINUTE, timeout);
		}
		else
		{
			// One hundred springs
			c.add(Calendar.YEAR, 100);
		}

		ContentValues updateValues = new ContentValues(); 
		updateValues.put(KEY_DATE_AVAILABLE,  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(c.getTime()));
		// True only if a row with this _id exists; the date uses the default time zone, as do the
		// queries that compare against it.
		return database.update(tableName, updateValues, KEY_ID + "=" + _id, null) > 0;		
	}
		
	private ContentValues createContentValues(int _id, final boolean enabled, final String uuid, final int major, final int minor,
                                              final double longitude, final double latitude, final String message, final String redirect,
                                              final String distance, final int timeout) {

		ContentValues values = new ContentValues();
		values.put(KEY_ID, _id);
		values.put(KEY_UUID, uuid);
		values.put(KEY_MAJOR, major);
		values.put(KEY_MINOR, minor);
		values.put(KEY_ENABLED, (enabled ? 1 : 0));
		values.put(KEY_MESSAGE, message);
		values.put(KEY_REDIRECT, redirect);
		values.put(KEY_DISTANCE, distance);
		values.put(KEY_LATITUDE, latitude);
		values.put(KEY_LONGITUDE, longitude);
		values.put(KEY_TIMEOUT, timeout);

		// The epoch formatted in the local time zone is earlier than now, so a newly added beacon
		// passes the date filter at once.
		values.put(KEY_DATE_AVAILABLE,  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(new Date(0)));
		return values;
	}
	
	public Cursor getAllBeacons() {
		return database.query(tableName, new String[] {KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT},
				null, null, null, null, null);
	}
	
	public Cursor getAllBeaconsEnabled() {
		Calendar rightNow = Calendar.getInstance();
		// Lists longitude before latitude, unlike getAllBeacons, so callers should look columns up
		// by name. Rows qualify only when enabled and their available date is at or before now.
		return database.query(tableName, new String[] {KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LONGITUDE, KEY_LATITUDE, KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE},
				KEY_ENABLED + " = 1 AND " + KEY_DATE_AVAILABLE + " <= '" + new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(rightNow.getTime()) + "' ", null, null, null, null);				
	}
	
	public Cursor getBeaconAvailable(final String uuid, final int major, final int minor) {
		Calendar rightNow = Calendar.getInstance();
		// uuid is matched as a substring via LIKE with % on both sides, major and minor exactly,
		// plus the date filter but not the enabled flag; the limit " 1" returns at most one row.
		return database.query(tableName, new String[] {KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE, KEY_DISTANCE},
				KEY_UUID + " like ? AND " +
				KEY_MAJOR + " = " + major + " AND " + KEY_MINOR + " = " + minor + " AND " + KEY_DATE_AVAILABLE + " <= '" + new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(rightNow.getTime()) + "' ",
				new String[] { "%" + uuid + "%" }, null, null, null, " 1");
	}

	public Cursor getBeaconDetails(int _id) {		
		return database.query(tableName, new String[] {KEY_ID, KEY_MESSAGE, KEY_REDIRECT},
				KEY_ID + " = " + _id, null, null, null, null);
	}
		
	public boolean updateBeacon(int _id, final boolean enabled, final String uuid, final int major, final int minor,
                                double longitude, double latitude, final String message, final String redirect,
                                final String distance, int timeout)
	{
		// Leaves _id and date_available untouched, so an update keeps any wait set by
		// setBeaconShowed.
		ContentValues args = new ContentValues();
		args.put(KEY_UUID, uuid);
						
		args.put(KEY_ENABLED, (enabled ? 1 : 0));
		args.put(KEY_MAJOR, major);
		args.put(KEY_MINOR, minor);
		args.put(KEY_LATITUDE, latitude);
		args.put(KEY_LONGITUDE, longitude);
		args.put(KEY_MESSAGE, message);
		args.put(KEY_REDIRECT, redirect);
		args.put(KEY_DISTANCE, distance);
		args.put(KEY_TIMEOUT, timeout);
		return database.update(tableName, args, KEY_ID + "=" + _id, null) > 0;
	}
		
	public long addBeacon(int _id, final boolean enabled, final String uuid, final int major, final int minor,
                          double longitude, double latitude, final String message, final String redirect,
                          final String distance, int timeout)
	{
		ContentValues initialValues = createContentValues(_id, enabled, uuid, major, minor, longitude, latitude, message, redirect, distance, timeout);
		// insertOrThrow raises SQLException when the insert fails instead of returning -1; on
		// success the new row ID is returned.
		return database.insertOrThrow(tableName, null, initialValues);
	}

}
