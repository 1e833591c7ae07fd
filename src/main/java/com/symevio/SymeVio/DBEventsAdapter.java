package com.symevio.SymeVio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symevio.SymeVio.Other.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events in the EVENTS table until they are sent and purged.
 */
public class DBEventsAdapter {
	public static final String KEY_ID = "_id";
	public static final String KEY_DATA = "data";
	public static final String KEY_CREATED_AT = "created";
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	/**
	 * If the database cannot be opened, db stays null and every later call fails inside its own
	 * catch.
	 */
	public DBEventsAdapter(Context context){		
		try {
			dbHelper = new DatabaseHelper(context);
    		db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
    		db = null;
    	}		
	}
	
	/**
	 * Returns the number of queued rows after the insert, or -1 on any error. The map is stored
	 * as JSON.
	 */
	public int addEvent(HashMap<String, String> datas) {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		int count = -1;
		Cursor c = null; 
		try {
		    ContentValues cv = new ContentValues();
		    cv.put(KEY_DATA, new JSONObject(datas).toString() );
			// Seconds since the epoch.
			cv.put(KEY_CREATED_AT, System.currentTimeMillis() / 1000);
			db.insert(tableName, null, cv);

			// get count of rows
			c = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
			c.moveToFirst();
			count = c.getInt(0);		
			c.close();
		}
		catch (Exception e) {
			if (c != null)
				c.close();
			close();
		}
		return count;
	}
	
	public void close()	{
		if (dbHelper != null)
		    dbHelper.close();
	}
	
	/**
	 * Deletes every event with id up to and including last_id, the value returned by
	 * generateDataEventsString.
	 */
	public void cleanupEvents(String last_id) {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		try {
			db.delete(tableName, KEY_ID + " <= " + last_id, null);
		}
		catch (Exception e) {
			close();
		}
	}
	
	/**
	 * Returns {last_id, json array} for the oldest 50 events, or null if there are none. Rows
	 * whose data is not valid JSON are skipped but still count toward last_id, so they are purged
	 * with the batch, even when the array is then empty.
	 */
	public String[] generateDataEventsString() {
		String last_id = null;
		String data = null;
		String tableName = DatabaseHelper.Table.EVENTS.getName();

		try 
		{
			// read only 50 events in this step
			Cursor c = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY created ASC LIMIT 50", null);
			JSONArray arr = new JSONArray();

			while (c.moveToNext()) {
				// The last row of the batch gives the purge boundary.
				if (c.isLast()) {
					last_id = c.getString(c.getColumnIndex(KEY_ID));
				}
				try {
					JSONObject j = new JSONObject(c.getString(c.getColumnIndex(KEY_DATA)));
					// Adds the stored creation time, in seconds, under "date".
					j.put("date", c.getString(c.getColumnIndex(KEY_CREATED_AT)));
					arr.put(j);
				} catch (JSONException e) { ; } 
			}
			c.close();
			data = arr.toString();
		}
		catch (Exception e) {
			last_id = null;
		}
		return (last_id == null ? null : new String[] { last_id, data });	
	}

}
