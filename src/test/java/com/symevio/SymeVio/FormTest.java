/*
 * Tests forms built from the app's configuration. A filled form is sent with a picked image and
 * prefills the next one, a form missing a required value or refused by the server says why, a
 * filter form shows a filtered feed, a wall form finishes, and an unknown form shows no rows. Rows
 * are FormItems under R.id.items, with the send button as the last row. Results are read back from
 * the files the server writes under STORE for this device's id.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FormTest extends AppTestBase {

	@Before
	public void grantAudio() {
		// the form is built only once RECORD_AUDIO is granted
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	private static ViewGroup rows(Activity form) {
		return (ViewGroup) form.findViewById(R.id.items);
	}

	/**
	 * The form counts as built once it has more than one row, that is, at least one field besides
	 * the send row.
	 */
	private static <T extends Activity> T built(T form) throws Exception {
		waitFor(() -> rows(form) != null && rows(form).getChildCount() > 1);
		return form;
	}

	private static View input(Activity form, int row) {
		// In each FormItem row, child 1 is the input widget that the tests fill or read.
		return ((FormItem) rows(form).getChildAt(row)).getChildAt(1);
	}

	private static void send(Activity form) {
		rows(form).getChildAt(rows(form).getChildCount() - 1).performClick();
	}

	private static void waitForText(Activity activity, String text) throws Exception {
		waitFor(() -> findText(activity.getWindow().getDecorView(), text) != null);
	}

	/** The values the server stored for this device and form 1. */
	private static File stored(Activity form) {
		return new File(STORE, "forms/1/" + SymeVioApplication.getSymeVioId(form) + ".json");
	}

	private static JSONObject read(File file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void aFilledFormIsStoredWithItsImageAndPrefillsTheNextOne() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		SymeVioFragmentActivity form = built(open(home, "Contact us"));
		assertTrue(texts(form.getWindow().getDecorView()).containsAll(
				Arrays.asList("Write to us: we answer within a day.", "Name *", "Email", "Topic", "Photo", "Send")));
		((EditText) input(form, 0)).setText("Ann");
		((Spinner) input(form, 2)).setSelection(1);
		((EditText) input(form, 4)).setText("Call me");
		// Tapping the photo row starts a GET_CONTENT request for a result. The test registers
		// three bytes under a content URI and returns that URI as the result, and the row then
		// shows the file name "pic.png".
		input(form, 3).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri image = Uri.parse("content://media/external/images/media/pic.png");
		shadowOf(form.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		assertNotNull(findText(rows(form).getChildAt(3), "pic.png"));

		send(form);
		waitForText(form, "Thanks, we got your message.");
		// The image is not part of the stored values; its bytes arrive as a separate file named
		// after the device id, the field and the picked name.
		JSONObject values = read(stored(form));
		assertEquals("Ann", values.getString("name"));
		assertEquals("Support", values.getString("topic"));
		assertFalse(values.has("photo"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(
				new File(STORE, "files/" + SymeVioApplication.getSymeVioId(form) + "-photo-pic.png").toPath()));

		// Opening the form again fills in the text fields and the spinner from the values last
		// sent.
		SymeVioFragmentActivity next = built(open(home, "Contact us"));
		assertEquals("Ann", ((EditText) input(next, 0)).getText().toString());
		// the note, which has no type, is a text field prefilled too
		assertEquals("Call me", ((EditText) input(next, 4)).getText().toString());
		assertEquals("Support", ((Spinner) input(next, 2)).getSelectedItem());
	}

	@Test
	public void aFormNotSentSaysWhy() throws Exception {
		SymeVioFragmentActivity form = built(open(startHome(), "Contact us"));
		((EditText) input(form, 1)).setText("ann@example.com");
		send(form);
		// Filling only the email leaves the required name empty, so nothing is sent and the dialog
		// lists Name after the CRLF.
		waitForText(form, "The following values are required: \r\n> Name");
		assertFalse(stored(form).exists());
		// OK closes that dialog so the send below can show its own message.
		findText(form.getWindow().getDecorView(), "OK").performClick();

		((EditText) input(form, 0)).setText("Ann");
		// a folder where the server keeps the values: it cannot store them and answers an error
		assertTrue(stored(form).mkdirs());
		try {
			send(form);
			waitForText(form, "Form data were not sent. Try again!");
		} finally {
			// Deleting the directory in finally frees the path even when the wait times out.
			stored(form).delete();
		}
	}

	@Test
	public void aFeedFilterOpensTheFilteredFeedAndAWallFormGoesBack() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		// Sending the filter form shows the feed, filtered by the text "shop", in the same
		// activity, so the test waits there for the list's adapter.
		SymeVioFragmentActivity filter = built(open(open(home, "More"), "Filter news"));
		((EditText) input(filter, 0)).setText("shop");
		send(filter);
		waitFor(() -> filter.findViewById(android.R.id.list) != null
				&& ((AbsListView) filter.findViewById(android.R.id.list)).getAdapter() != null);
		Adapter feed = ((AbsListView) filter.findViewById(android.R.id.list)).getAdapter();
		assertEquals(1, feed.getCount());
		assertEquals("New shop opens in Rome", ((JSONObject) feed.getItem(0)).getString("title"));

		// an item without option (here "Address", its option taken away) takes the form id from the arguments: a wall form
		SymeVioApplication.getABCategory(home, new ArrayList<Integer>(Arrays.asList(6, 7))).remove("option");
		// The wall form is started by hand: formId "1" comes from the intent, and treeCategory [6,
		// 7] points at the item whose option was just removed.
		Intent intent = new Intent(home, SymeVioFragmentActivity.class).putExtra("isSecondaryActivity", true)
				.putExtra("fragmentClass", SymeVioFragmentForm.class.getName()).putExtra("formId", "1")
				.putIntegerArrayListExtra("treeCategory", new ArrayList<Integer>(Arrays.asList(6, 7)));
		SymeVioFragmentActivity wall = built(Robolectric.buildActivity(SymeVioFragmentActivity.class, intent).setup().get());
		((EditText) input(wall, 0)).setText("Wall");
		send(wall);
		// After a successful send, the wall form finishes its activity instead of staying on a
		// thanks message.
		waitFor(() -> wall.isFinishing());
		assertEquals("Wall", read(stored(wall)).getString("name"));

		// a form the server does not have: its loading view goes, with no rows
		SymeVioFragmentActivity none = Robolectric.buildActivity(SymeVioFragmentActivity.class, intent.putExtra("formId", "9")).setup().get();
		// For form "9", which the server does not have, the test waits for the loading view to go
		// and expects no rows at all.
		waitFor(() -> none.findViewById(R.id.progress_layout) != null && none.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		assertEquals(0, rows(none).getChildCount());
	}
}
