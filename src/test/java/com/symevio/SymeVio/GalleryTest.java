/*
 * Tests the image gallery and its full-screen slider. Tapping the third image opens the slider on
 * item 2, and the layout chosen for the gallery's category decides where the slider opens: in a
 * new activity, in the gallery's own activity (slider layout), or inside a tab activity where back
 * returns to the grid. Taps go through the grid's performItemClick, and each step runs the main
 * looper so the work it posts is done before the asserts.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

	private static void tapThird(Activity a) {
		AbsListView grid = FeedTest.list(a);
		// Child 2, at position 2, is the third image; idling the looper runs the work the click
		// posts.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewPager pager(Activity a) {
		return (ViewPager) a.findViewById(R.id.gallery_pager);
	}

	@Test
	public void tappingAnImageOpensTheSliderOnItFullScreen() throws Exception {
		SymeVioFragmentActivity gallery = open(startHome(), "Gallery");
		FeedTest.loaded(gallery);
		final ImageView first = (ImageView) FeedTest.list(gallery).getChildAt(0);
		// Images arrive asynchronously: each poll advances the main looper by 100 ms so the posted
		// load can set the first image's drawable.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return first.getDrawable() != null;
		});
		tapThird(gallery);
		// In the default layout the tap starts a new activity whose pager opens on position 2 with
		// the action bar hidden.
		SymeVioFragmentActivity slider = Robolectric.buildActivity(SymeVioFragmentActivity.class, nextStarted(gallery)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = pager(slider);
		assertEquals(2, pager.getCurrentItem());
		assertFalse(slider.getSupportActionBar().isShowing());
		pager.beginFakeDrag();
		// Dragging left by 70% of the width, then letting a second of looper time pass, lets the
		// pager settle one page further, on position 3.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void inSliderLayoutTheSliderOpensInTheGallerysScreen() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		// With the "slider" layout, the slider is added in dummy_frame of the gallery's own
		// activity and nothing new is started.
		SymeVioApplication.getJsonApp(home).getJSONArray("categories").getJSONObject(3).put("layout", "slider");
		SymeVioFragmentActivity gallery = open(home, "Gallery");
		FeedTest.loaded(gallery);
		tapThird(gallery);
		assertNull(nextStarted(gallery));
		assertTrue(gallery.getSupportFragmentManager().findFragmentById(R.id.dummy_frame) instanceof SymeVioFragmentGallerySlider);
		assertEquals(2, pager(gallery).getCurrentItem());
	}

	@Test
	public void inTabLayoutTheSliderOpensInTheActivityAndBackReturnsToTheGrid() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		JSONObject app = SymeVioApplication.getJsonApp(home);
		// The gallery category replaces the first child of Tabs (category 6, child 9), so Tabs
		// lists it.
		app.getJSONArray("categories").getJSONObject(6).getJSONArray("child").getJSONObject(9).getJSONArray("child")
				.put(0, app.getJSONArray("categories").getJSONObject(3));
		final SymeVioFragmentActivity tabs = open(open(home, "More"), "Tabs");
		waitFor(() -> findText(tabs.getWindow().getDecorView(), "Gallery") != null);
		AbsListView list = FeedTest.list(tabs);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The wait lasts until the list has become the gallery's grid with its four images.
		waitFor(() -> FeedTest.list(tabs) instanceof GridView && FeedTest.list(tabs).getChildCount() == 4);
		tapThird(tabs);
		assertEquals(2, pager(tabs).getCurrentItem());
		// Back removes the slider, and after half a second of looper time the grid is shown again.
		tabs.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(pager(tabs));
		assertTrue(FeedTest.list(tabs) instanceof GridView && FeedTest.list(tabs).isShown());
	}
}
