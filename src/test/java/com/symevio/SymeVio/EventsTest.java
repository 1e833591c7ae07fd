/*
 * Checks DBEventsAdapter's queue: addEvent returns each row's id, generateDataEventsString returns
 * the ids as the first element and a JSON array of at most fifty events, oldest first, as the
 * second, and cleanupEvents deletes the rows named by those ids. An empty queue yields null. The
 * push event stored by setPushReceived takes id 1, ahead of the added ones.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import com.symevio.SymeVio.Other.DatabaseHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The events queue: events are counted, handed out fifty at a time, oldest first, and purged.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	@Test
	public void eventsAreCountedHandedOutOldestFiftyAndCleanedUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The date is in seconds and is taken before the push event is stored, so that event's
		// date cannot be smaller.
		long now = System.currentTimeMillis() / 1000;
		Utilities.setPushReceived(context, "77");
		DBEventsAdapter events = new DBEventsAdapter(context);
		// Ids start at 2 because the push event already holds 1; 50 more rows make 51, one more
		// than a batch holds.
		for (int i = 2; i <= 51; i++) {
			HashMap<String, String> event = new HashMap<String, String>();
			event.put("event", i == 51 ? "e51: done" : "e" + i);
			assertEquals(i, events.addEvent(event));
		}
		String[] batch = events.generateDataEventsString();
		JSONArray oldest = new JSONArray(batch[1]);
		assertEquals(50, oldest.length());
		assertEquals("push_received", oldest.getJSONObject(0).getString("event"));
		assertEquals(77, oldest.getJSONObject(0).getInt("pushid"));
		assertTrue(oldest.getJSONObject(0).getLong("date") >= now);
		assertEquals("e50", oldest.getJSONObject(49).getString("event"));
		events.cleanupEvents(batch[0]);
		batch = events.generateDataEventsString();
		// After the first fifty are purged, only e51 is left; its colon stays inside the quoted
		// JSON string.
		assertEquals("[{\"event\":\"e51: done\"", batch[1].substring(0, 21));
		events.cleanupEvents(batch[0]);
		assertNull(events.generateDataEventsString());

		// a row that is not JSON (an earlier version's map text) is handed out for purging all the same
		new DatabaseHelper(context).getWritableDatabase().execSQL("INSERT INTO " + DatabaseHelper.Table.EVENTS.getName()
				+ " (data, created) VALUES ('{link=http://x}', 1)");
		batch = events.generateDataEventsString();
		// A row that cannot be parsed adds nothing to the array, but its id is still in batch[0],
		// so cleanup empties the queue.
		assertEquals("[]", batch[1]);
		events.cleanupEvents(batch[0]);
		assertNull(events.generateDataEventsString());
		events.close();
	}
}
