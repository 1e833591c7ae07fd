/*
 * Checks how web items are shown: a URL loaded with the app's headers, a site body fetched through
 * the server, inline HTML, link handling, Up within the web history, the JavaScript share bridge
 * and file inputs. page waits for the content WebView and then for either kind of load, because an
 * item is loaded with loadUrl or with loadDataWithBaseURL depending on its type.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTestBase {
	/**
	 * Both pages are served by the local test server on port 8765; SITE also serves as a link
	 * followed inside a page.
	 */
	static final String PAGE = "http://localhost:8765/files/page.html", SITE = "http://localhost:8765/files/site.html";

	static WebView page(SymeVioFragmentActivity screen) throws Exception {
		waitFor(() -> screen.findViewById(R.id.content) != null);
		WebView web = (WebView) screen.findViewById(R.id.content);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null || shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return web;
	}

	@Test
	public void aWebItemLoadsItsUrlWithTheAppHeadersAndTheLoadingViewGoesWhenThePageHasFinished() throws Exception {
		SymeVioFragmentActivity screen = open(startHome(), "Web");
		WebView web = page(screen);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		// The load carries the app id in an X-App-Id header.
		assertEquals("958539", shadowOf(web).getLastAdditionalHttpHeaders().get("X-App-Id"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_layout).getVisibility());
		// Robolectric fetches nothing, so the page finish is signalled by calling the client's
		// onPageFinished by hand. Only then does the loading view go.
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		waitFor(() -> screen.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
	}

	@Test
	public void aCachedSiteShowsTheBodyFetchedThroughTheServerAndInlineHtmlShowsDecoded() throws Exception {
		SymeVioFragmentActivity more = open(startHome(), "More");
		WebView site = page(open(more, "Site"));
		ShadowWebView.LoadDataWithBaseURL body = shadowOf(site).getLastLoadDataWithBaseURL();
		assertNull(shadowOf(site).getLastLoadedUrl());
		assertEquals("http://localhost", body.baseUrl);
		assertTrue(body.data, body.data.contains("<h1>Our site</h1>"));
		WebView about = page(open(more, "About"));
		assertEquals("<h2>About us</h2><p>We are a small team making a configurable content app.</p>",
				shadowOf(about).getLastLoadDataWithBaseURL().data);
		// an entry without option: the screen stays, with nothing to load, and Up leaves it
		SymeVioApplication.getJsonApp(more).getJSONArray("categories").getJSONObject(6).getJSONArray("child").getJSONObject(4).remove("option");
		// Removing option at categories[6].child[4] has to hit the About entry, so those indexes
		// follow the order of the example configuration.
		SymeVioFragmentActivity bare = open(more, "About");
		waitFor(() -> bare.findViewById(R.id.content) != null && shadowOf((WebView) bare.findViewById(R.id.content)).getWebViewClient() != null);
		assertFalse(bare.isFinishing());
		shadowOf(bare).clickMenuItem(android.R.id.home);
		assertTrue(bare.isFinishing());
	}

	@Test
	public void linksStayInThePageAndWithBackbtnForWebviewUpGoesBackInItFirst() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		SymeVioFragmentActivity screen = open(home, "Web");
		WebView web = page(screen);
		// A false return keeps an http link inside the WebView. A tel link returns true and is
		// handed to an outside activity with the same URI.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+15550100"));
		assertEquals("tel:+15550100", nextStarted(screen).getDataString());
		// the page, then a link followed in it
		for (String url : new String[] { PAGE, SITE }) shadowOf(web).pushEntryToHistory(url);
		// With the page and a followed link in the history, Up on the Web screen goes back one
		// step and keeps the screen open.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(screen.isFinishing());

		SymeVioFragmentActivity siteScreen = open(open(home, "More"), "Site");
		WebView site = page(siteScreen);
		for (String url : new String[] { PAGE, SITE }) shadowOf(site).pushEntryToHistory(url);
		shadowOf(siteScreen).clickMenuItem(android.R.id.home);
		// The Site screen with the same history finishes on Up instead, so going back within the
		// page happens only for the Web item.
		assertTrue(siteScreen.isFinishing());
	}

	@Test
	public void theBridgeSharesAndAFileInputGetsTheChosenFileOrNothingOnCancel() throws Exception {
		SymeVioFragmentActivity screen = open(startHome(), "Web");
		WebView web = page(screen);
		((ABJavascriptInterface) shadowOf(web).getJavascriptInterface("abInterface")).abShareEvent("Our site", SITE);
		Intent chooser = nextStarted(screen);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(SITE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// a page of another host gets nothing from the bridge
		web.loadUrl("http://example.com/");
		((ABJavascriptInterface) shadowOf(web).getJavascriptInterface("abInterface")).abShareEvent("Our site", SITE);
		// After the WebView has moved to example.com, the bridge starts nothing, so sharing is
		// tied to the page's host.
		assertNull(nextStarted(screen));

		List<Uri[]> chosen = new ArrayList<Uri[]>();
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			// chosen::add serves as the result callback, and each round adds one entry: the URIs
			// or null.
			shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::add, new WebChromeClient.FileChooserParams() {
				public int getMode() { return MODE_OPEN; }
				public String[] getAcceptTypes() { return new String[] { "image/*" }; }
				public boolean isCaptureEnabled() { return false; }
				public CharSequence getTitle() { return null; }
				public String getFilenameHint() { return null; }
				public Intent createIntent() { return null; }
			});
			ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
			// The chooser is requested with code 25, and the result sent back under that code
			// reaches the pending callback.
			assertEquals(25, asked.requestCode);
			shadowOf(screen).receiveResult(asked.intent, result, result == Activity.RESULT_OK ? new Intent().setData(Uri.parse("content://media/1")) : null);
		}
		assertEquals(Uri.parse("content://media/1"), chosen.get(0)[0]);
		// A cancelled choice hands null to the callback rather than an empty array.
		assertNull(chosen.get(1));
	}
}
