/*
 * Checks that items on the "More" screen start a view intent built from their option's uri, that
 * only the SMS item adds an "sms_body" extra, and that an item whose uri is gone starts nothing.
 * Both tests reach the screens through startHome and open from AppTestBase, then read the intent
 * the screen recorded with nextStarted.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionLinkTest extends AppTestBase {

	@Test
	public void theSmsItemOpensItsUriWithItsBodyAndLeavingClosesTheScreen() throws Exception {
		SymeVioFragmentActivity screen = open(open(startHome(), "More"), "Text us");
		Intent sms = nextStarted(screen);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:+15550100", sms.getDataString());
		assertEquals("Hello", sms.getStringExtra("sms_body"));
		// Pausing the screen, as leaving for the SMS app does, must leave it finishing.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aCallCarriesNoBodyAndAnItemWithoutUriOpensNothing() throws Exception {
		SymeVioFragmentActivity more = open(startHome(), "More");
		Intent call = nextStarted(open(more, "Call us"));
		assertEquals("tel:+15550100", call.getDataString());
		assertNull(call.getStringExtra("sms_body"));
		// Drops "uri" from the in-memory option at path 6, 0, which the test takes to be the one
		// "Call us" reads; tapping again must then record no started activity.
		SymeVioApplication.getABCategory(more, new ArrayList<Integer>(Arrays.asList(6, 0))).getJSONObject("option").remove("uri");
		assertNull(nextStarted(open(more, "Call us")));
	}
}
