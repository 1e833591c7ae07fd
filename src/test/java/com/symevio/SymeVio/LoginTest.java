/*
 * Drives the Members login and the profile screens against the local test server. Helpers type
 * into fields, find the button beside a bar message, read the stored profile JSON, log in as demo
 * and open the profile from the home menu. The tests cover a failed then accepted password, a
 * profile edit with a picture followed by logout, and a Facebook sign-in ended through the menu's
 * logout dialog.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Members page (pageoption.auth) asks for a login; the profile, its edit and the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The button of the message bar showing that message. */
	static View barButton(Activity activity, String message) {
		// Finds the view showing the message, goes up to its parent and returns the parent's
		// second child. The bar must therefore keep its text and its button as siblings, with the
		// button at index 1.
		return ((ViewGroup) findText(activity.getWindow().getDecorView(), message).getParent()).getChildAt(1);
	}

	static JSONObject profile(Activity activity) throws Exception {
		// getUserProfile returns the stored profile as a JSON string. After logout that string is
		// empty, which the JSONObject constructor rejects, so call this only while logged in.
		return new JSONObject(((SymeVioApplication) activity.getApplication()).getUserProfile(activity));
	}

	static SymeVioFragmentActivity loginDemo(SymeVioFragmentActivity more) throws Exception {
		final SymeVioFragmentActivity members = open(more, "Members");
		type(members, R.id.username, "demo");
		type(members, R.id.password, "demo123");
		members.findViewById(R.id.ok).performClick();
		// The login form's view leaving the screen marks a finished login. The server answers
		// asynchronously, so the check waits instead of asserting at once.
		waitFor(() -> members.findViewById(R.id.login) == null);
		return members;
	}

	static SymeVioFragmentActivity openProfile(SymeVioFragmentActivityCategory home) {
		shadowOf(home).clickMenuItem(SymeVioApplication.MENU_PROFILE);
		// Robolectric records the intent that the menu click starts but does not launch it, so the
		// activity is built from that intent here.
		return Robolectric.buildActivity(SymeVioFragmentActivity.class, nextStarted(home)).setup().get();
	}

	@Test
	public void wrongCredentialsAskAgainAndRightOnesShowThePage() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		SymeVioFragmentActivity more = open(home, "More");
		final SymeVioFragmentActivity members = open(more, "Members");
		assertNotNull(findText(members.getWindow().getDecorView(), "Please log in to see this page."));
		type(members, R.id.username, "demo");
		type(members, R.id.password, "wrong");
		members.findViewById(R.id.ok).performClick();
		String failed = "Login failed. Please check your credentials and try again";
		// A rejected login replaces the form with a message bar. The auth form turns GONE and
		// comes back only when the bar's button is tapped.
		waitFor(() -> findText(members.getWindow().getDecorView(), failed) != null);
		assertEquals(View.GONE, members.findViewById(R.id.auth).getVisibility());
		barButton(members, failed).performClick();
		assertTrue(members.findViewById(R.id.auth).isShown());

		type(members, R.id.password, "demo123");
		members.findViewById(R.id.ok).performClick();
		waitFor(() -> members.findViewById(R.id.login) == null);
		// An accepted login loads the page's own URL from the local server on port 8765 into the
		// content WebView.
		assertEquals("http://localhost:8765/files/members.html", shadowOf((WebView) members.findViewById(R.id.content)).getLastLoadedUrl());
		assertEquals("demo", profile(members).getString("username"));
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(SymeVioApplication.MENU_PROFILE));
		assertNull(menu.findItem(SymeVioApplication.MENU_LOGOUT));
		// Opening Members again shows no login form, so the login outlives the screen it was made
		// on.
		assertNull(open(more, "Members").findViewById(R.id.login));
	}

	@Test
	public void profileEditSendsFieldsAndPictureThenLogoutAsksAgain() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		SymeVioFragmentActivity more = open(home, "More");
		loginDemo(more);
		SymeVioFragmentActivity profile = openProfile(home);
		assertTrue(texts(profile.getWindow().getDecorView()).contains("demo"));
		assertTrue(profile.findViewById(R.id.ic_edit).isShown());
		profile.findViewById(R.id.ic_edit).performClick();
		final SymeVioFragmentActivity edit = Robolectric.buildActivity(SymeVioFragmentActivity.class, nextStarted(profile)).setup().get();
		type(edit, R.id.e_first_name, "Ann");
		type(edit, R.id.e_location, "Milan");
		edit.findViewById(R.id.b_edit).performClick();
		// An 8 by 8 PNG is written under target and handed back as the picker's result. Its bytes
		// stay in png for the size check below.
		File picture = new File("target/profile-picture.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Files.write(picture.toPath(), png.toByteArray());
		Intent chooser = shadowOf(edit).peekNextStartedActivityForResult().intent;
		// The edit screen asked for a picture with a started-for-result intent; answering it with
		// RESULT_OK and the file's URI completes that request.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture.getAbsoluteFile())));
		edit.findViewById(R.id.b_update).performClick();
		waitFor(() -> findText(edit.getWindow().getDecorView(), "Update successfully") != null);

		JSONObject stored = profile(edit);
		assertEquals("Ann", stored.getString("first_name"));
		try (InputStream in = new URL(stored.getString("picture_url")).openStream()) {
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) sent.write(b);
			assertEquals(png.size(), sent.size());
		}
		final SymeVioFragmentActivity again = openProfile(home);
		// The rebuilt profile screen shows the edited first name within the full name Ann User,
		// together with the new location.
		assertTrue(texts(again.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Ann User", "Milan")));

		again.findViewById(R.id.b_logout).performClick();
		waitFor(() -> again.isFinishing());
		assertEquals("", ((SymeVioApplication) home.getApplication()).getUserProfile(home));
		assertNotNull(open(more, "Members").findViewById(R.id.login));
	}

	@Test
	public void facebookLoginThenMenuLogoutAsksAndClosesTheSession() throws Exception {
		final SymeVioFragmentActivityCategory home = startHome();
		final SymeVioApplication app = (SymeVioApplication) home.getApplication();
		SymeVioFragmentActivity more = open(home, "More");
		final SymeVioFragmentActivity members = open(more, "Members");
		members.findViewById(R.id.facebook).performClick();
		// In the Session class shown, opening completes in a task posted to the main looper. The
		// test therefore waits until the form is gone and the profile is enabled.
		waitFor(() -> members.findViewById(R.id.login) == null && app.enabledUserProfile(home));
		assertTrue(profile(home).getString("user_id").startsWith("fb-"));

		// a sign-in whose server sent no profile: the menu offers logout
		app.setUserProfile(home, "");
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		// Without a profile, the menu hides the profile item and logout is the only way out.
		assertNull(menu.findItem(SymeVioApplication.MENU_PROFILE));
		shadowOf(home).clickMenuItem(SymeVioApplication.MENU_LOGOUT);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(findText(dialog.getWindow().getDecorView(), "Are you sure to logout?"));
		// Confirming the dialog logs out. In the Session class shown, only
		// closeAndClearTokenInformation sets a closed state, so the isClosed check shows the
		// session was closed and its cached token removed.
		dialog.findViewById(R.id.ok).performClick();
		waitFor(() -> !app.getButtonLogoutEnabled(home));
		assertTrue(Session.getActiveSession().isClosed());
		assertNotNull(open(more, "Members").findViewById(R.id.login));
	}
}
