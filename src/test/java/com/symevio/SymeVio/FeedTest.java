/*
 * Tests feed screens opened from the home: item counts, how an item shows its content or its link,
 * video items, pull to refresh, search over a feed of feeds, and a failed request falling back to
 * a cached answer. A screen counts as ready once loaded sees its progress view gone. list and
 * loaded are static so the gallery tests reuse them, since gallery grids sit under the same list
 * id.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestBase {

	static void loaded(final Activity a) throws Exception {
		// The null check comes first because the progress view exists only once the fragment's
		// layout is attached; calling getVisibility before then would throw.
		waitFor(() -> a.findViewById(R.id.progress_layout_fragment) != null
				&& a.findViewById(R.id.progress_layout_fragment).getVisibility() == View.GONE);
	}

	static AbsListView list(Activity a) {
		return (AbsListView) a.findViewById(android.R.id.list);
	}

	private static WebView page(SymeVioFragmentActivity a) {
		// The item screens put their page in the fragment held by content_frame, and the web view
		// inside it has the id content.
		return (WebView) a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.content);
	}

	@Test
	public void aFeedFromTheHomeListsItsItems() throws Exception {
		SymeVioFragmentActivity news = open(startHome(), "News");
		loaded(news);
		assertEquals(4, list(news).getAdapter().getCount());
		assertTrue(texts(news.getWindow().getDecorView()).containsAll(Arrays.asList(
				"New shop opens in Rome", "Our new shop near the Pantheon opens on Monday.", "App update")));
	}

	@Test
	public void newsItemsShowTheirContentUnderTheFeedsHeaderOrTheirLink() throws Exception {
		SymeVioFragmentActivity news = open(startHome(), "News");
		loaded(news);
		// An item with content is loaded as HTML with a base URL: the feeds header, a style block,
		// then the item's title and text. An item with only a link loads that URL instead.
		String html = shadowOf(page(open(news, "New shop opens in Rome"))).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<h3>SymeVio News</h3><style type='text/css'>body{"));
		assertTrue(html.endsWith("</style><h2>New shop in Rome</h2><p>Our new shop near the Pantheon opens on Monday at 9:00.</p>"));
		assertEquals("http://localhost:8765/files/offer.html", shadowOf(page(open(news, "Summer offer"))).getLastLoadedUrl());
	}

	@Test
	public void videoItemsPlayTheirUrlOrSayNotFound() throws Exception {
		SymeVioFragmentActivity videos = open(open(startHome(), "More"), "Videos");
		loaded(videos);
		// A video item with a URL hands it to the full-screen VideoView, and one without a URL
		// shows "video not found.".
		VideoView video = (VideoView) open(videos, "Shop tour").findViewById(R.id.fullvideoview);
		assertEquals("http://localhost:8765/files/tour.mp4", shadowOf(video).getVideoPath());
		assertNotNull(findText(open(videos, "Coming soon").getWindow().getDecorView(), "video not found."));
	}

	@Test
	public void pullingTheListDownFetchesTheFeedAgain() throws Exception {
		SymeVioFragmentActivity news = open(startHome(), "News");
		loaded(news);
		AbsListView list = list(news);
		// The current adapter is kept so the test can show that the refresh replaced it with a new
		// one holding the same four items.
		Object shown = list.getAdapter();
		final View header = news.getPullToRefreshAttacher(null).getHeaderView();
		// A press at y 5 followed by a move of the list's whole height pulls the list far enough
		// to start a refresh. The header shows while it runs and is gone once the fetch is done.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 5 + list.getHeight(), 0));
		assertTrue(header.isShown());
		waitFor(() -> header.getVisibility() == View.GONE);
		assertNotSame(shown, list.getAdapter());
		assertEquals(4, list.getAdapter().getCount());
	}

	private static void search(SymeVioFragmentActivity a, String query) {
		// Search opens a dialog from the options menu; the query goes into to_search and ok
		// submits it.
		shadowOf(a).clickMenuItem(R.id.search);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.to_search)).setText(query);
		dialog.findViewById(R.id.ok).performClick();
	}

	@Test
	public void searchOnAFeedOfFeedsOpensOnlyTheMatchingItems() throws Exception {
		final SymeVioFragmentActivity feeds = open(open(startHome(), "More"), "Search feeds");
		waitFor(() -> findText(feeds.getWindow().getDecorView(), "Latest news") != null);
		assertNotNull(shadowOf(feeds).getOptionsMenu().findItem(R.id.search));
		search(feeds, "");
		// An empty query must start nothing. The sleep and the idle loop give any start a chance
		// to happen before the test checks that none did.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextStarted(feeds));
		search(feeds, "Team");
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(feeds)) != null);
		assertEquals(SymeVioFragmentSearchFeed.class.getName(), started[0].getStringExtra("fragmentClass"));
		SymeVioFragmentActivity results = Robolectric.buildActivity(SymeVioFragmentActivity.class, started[0]).setup().get();
		loaded(results);
		assertEquals(1, list(results).getAdapter().getCount());
		assertNotNull(findText(results.getWindow().getDecorView(), "Meet the team"));
	}

	@Test
	public void aFailedFeedRequestShowsAnEmptyListOrTheCachedAnswer() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		String url = "http://localhost:8765/feeds/gone.xml";
		// The app JSON is changed in place, so the next "News" screen asks for a feed that is not
		// on the server.
		SymeVioApplication.getJsonApp(home).getJSONArray("categories").getJSONObject(0).getJSONObject("option").put("url", url);
		SymeVioFragmentActivity news = open(home, "News");
		loaded(news);
		// With no cached answer, the failed request leaves an empty list.
		assertEquals(0, list(news).getAdapter().getCount());
		// The file is written at the cache path derived from this URL, so the next failed request
		// shows the cached "Kept" item instead.
		Utilities.writeToFile("{\"items\":[{\"title\":\"Kept\"}]}", Utilities.getPathFile(news, "json", url));
		news = open(home, "News");
		loaded(news);
		assertNotNull(findText(news.getWindow().getDecorView(), "Kept"));
	}
}
