/*
 * Exercises the mailing-list prompt that SymeVioMain shows on a first start and the promo popup
 * that follows it. start launches the main activity against the local server and waits for
 * whichever of the two appears. A start after the question was answered or declined goes straight
 * to the promo.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The startup prompt of the mailing list, then the promo popup.
 */
@RunWith(RobolectricTestRunner.class)
public class MailingListTest extends AppTestBase {

	static SymeVioMain start() throws Exception {
		startServer();
		final SymeVioMain main = Robolectric.buildActivity(SymeVioMain.class).setup().get();
		waitFor(() -> findText(main.getWindow().getDecorView(), "Cancel") != null || promoShown(main));
		return main;
	}

	static boolean promoShown(SymeVioMain main) {
		View promo = main.findViewById(R.id.promopopupContainer);
		// findViewById returns null while the promo container is not in the layout, so null counts
		// as not shown.
		return promo != null && promo.isShown();
	}

	@Test
	public void anInvalidEmailIsRefusedThenAValidOneIsRegistered() throws Exception {
		final SymeVioMain main = start();
		assertNotNull(findText(main.getWindow().getDecorView(), "Join our mailing list for news and offers."));
		EditText email = (EditText) main.findViewById(R.id.email);
		email.setText("not-an-email");
		main.findViewById(R.id.ok).performClick();
		// A malformed address is refused with a bar message, and the bar's button brings the email
		// field back.
		waitFor(() -> findText(main.getWindow().getDecorView(), "Please insert a valid email.") != null);
		LoginTest.barButton(main, "Please insert a valid email.").performClick();
		assertTrue(email.isShown());

		email.setText("ann@example.com");
		main.findViewById(R.id.ok).performClick();
		String thanks = "Thanks for joining our mailing list!";
		waitFor(() -> findText(main.getWindow().getDecorView(), thanks) != null);
		assertEquals(View.GONE, main.findViewById(R.id.login).getVisibility());
		LoginTest.barButton(main, thanks).performClick();
		waitFor(() -> promoShown(main));
		File list = new File(STORE, "mailing_list.txt");
		waitFor(list::isFile);
		// The registered address is written to mailing_list.txt in STORE, followed by a newline.
		// The file appears only after the server answers, hence the wait before reading it.
		assertTrue(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains("ann@example.com\n"));

		main.findViewById(R.id.mbButton).performClick();
		waitFor(main::isFinishing);
		// A second start no longer has an email field, so the answer is remembered.
		assertNull(start().findViewById(R.id.email));
	}

	@Test
	public void decliningGoesOnAndIsNotAskedAgain() throws Exception {
		final SymeVioMain main = start();
		findText(main.getWindow().getDecorView(), "Cancel").performClick();
		waitFor(() -> promoShown(main));
		// Declining is remembered the same way as registering.
		assertNull(start().findViewById(R.id.email));
	}
}
