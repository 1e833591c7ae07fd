/*
 * Covers push messaging: the device registration sent to the local server after the app starts,
 * and a delivered message turned into a notification. A tap on that notification opens either the
 * app with the message or a link. deliver starts PushGCMIntentService with a message intent and
 * returns every notification posted so far.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the registration after the start, a delivered message's notification and its tap.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

	static List<Notification> deliver(String message) {
		Context context = RuntimeEnvironment.getApplication();
		// The message extra holds the payload text. As the last test checks, a payload that is not
		// JSON produces no notification.
		Intent intent = new Intent(context, PushGCMIntentService.class).putExtra("from", "sender").putExtra("message", message).putExtra("pushid", "7");
		// startCommand runs onStartCommand at once with flags 0 and start id 1, so any
		// notification is posted before the manager is read.
		Robolectric.buildService(PushGCMIntentService.class, intent).create().startCommand(0, 1);
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void theStartRegistersTheDeviceWithTheServer() throws Exception {
		final SymeVioFragmentActivityCategory home = startHome();
		Intent push;
		// Other services may be started first, so queued intents are taken one by one until the
		// one for PushService comes up.
		do push = shadowOf(home.getApplication()).getNextStartedService();
		while (!push.getComponent().getClassName().equals(PushService.class.getName()));
		// Robolectric does not run the service's work by itself, so onHandleIntent is called
		// directly with the start intent.
		Robolectric.buildService(PushService.class, push).create().get().onHandleIntent(push);
		waitFor(() -> !PushService.getRegistrationId(home).isEmpty());
		File stored = new File(STORE, "push/" + SymeVioApplication.getSymeVioId(home) + ".txt");
		waitFor(() -> stored.length() > 0);
		// The server keeps the registration in a file named after the app's SymeVio id, and its
		// content must equal the id stored on the device.
		assertEquals(PushService.getRegistrationId(home), new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
	}

	@Test
	public void aMessageBecomesANotificationWhoseTapShowsIt() throws Exception {
		startServer();
		List<Notification> shown = deliver("{\"message\":\"Sale today\",\"open\":\"\"}");
		assertEquals(1, shown.size());
		assertEquals("Sale today", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		final SymeVioMain main = Robolectric.buildActivity(SymeVioMain.class, tap).setup().get();
		waitFor(() -> findText(main.getWindow().getDecorView(), "Sale today") != null);
		LoginTest.barButton(main, "Sale today").performClick();
		// then the start goes on: the mailing list prompt of a first start
		waitFor(() -> main.findViewById(R.id.email) != null && main.findViewById(R.id.email).isShown());
	}

	@Test
	public void aLinkOpensItsUrlAndANonJsonMessageShowsNothing() throws Exception {
		assertTrue(deliver("not json").isEmpty());
		Intent tap = shadowOf(deliver("{\"message\":\"Offer\",\"open\":\"link\",\"url\":\"http://localhost:8765/files/offer.html\"}").get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://localhost:8765/files/offer.html", tap.getDataString());
	}
}
