/*
 * Drives the category screens from the home by their visible titles: "More" lists its children, a
 * leaf opens its own screen class, a tab category opens a child inside itself, a horizontal
 * category pages under a banner strip, and a popup item closes on an outside touch. Each test
 * reaches a screen through open and checks which fragment the started intent names in its
 * "fragmentClass" extra, or what the screen shows. Children appear asynchronously, so checks on
 * their titles poll through waitFor.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestBase {

	@Test
	public void aCategoryShowsItsChildrenAndALeafOpensItsScreen() throws Exception {
		// "More" must be started with the category fragment, so every screen opened from it is one
		// of its children.
		SymeVioFragmentActivity more = open(startHome(), "More");
		assertEquals(SymeVioFragmentCategory.class.getName(), more.getIntent().getStringExtra("fragmentClass"));
		// The children are filled in after the screen starts, so the test polls for one title
		// ("Call us") before it checks another ("Popup") without waiting.
		waitFor(() -> findText(more.getWindow().getDecorView(), "Call us") != null);
		assertNotNull(findText(more.getWindow().getDecorView(), "Popup"));
		SymeVioFragmentActivity contact = open(more, "Contact");
		assertEquals(SymeVioFragmentContact.class.getName(), contact.getIntent().getStringExtra("fragmentClass"));
	}

	@Test
	public void aTabCategoryOpensItsChildInsideAndTheCategoryLeftForItOpensItsOwnInNewScreens() throws Exception {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		SymeVioFragmentActivity more = open(startHome(), "More");
		// Pausing "More" by hand while "Tabs" runs puts it in the state it is in when the later
		// resume below brings it back.
		instrumentation.callActivityOnPause(more);
		SymeVioFragmentActivity tabs = open(more, "Tabs");
		waitFor(() -> findText(tabs.getWindow().getDecorView(), "First tab") != null);
		((AbsListView) tabs.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SymeVioFragmentWebView);
		assertNull(nextStarted(tabs));
		// Back inside the tab category returns to its list, with the title "Tabs" on the action
		// bar again, and does not close the activity.
		tabs.onBackPressed();
		waitFor(() -> findText(tabs.getWindow().getDecorView(), "Second tab") != null);
		assertEquals("Tabs", tabs.getSupportActionBar().getTitle().toString());
		tabs.finish();
		instrumentation.callActivityOnResume(more);
		// Running the main looper lets the resume's posted work finish, so "More" opens Contact in
		// a new screen again, as before "Tabs" was opened.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SymeVioFragmentContact.class.getName(), open(more, "Contact").getIntent().getStringExtra("fragmentClass"));
	}

	@Test
	public void aHorizontalCategoryShowsItsPagesUnderItsBannerStrip() throws Exception {
		SymeVioFragmentActivity pages = open(open(startHome(), "More"), "Pages");
		waitFor(() -> findText(pages.getWindow().getDecorView(), "Page one") != null);
		View strip = pages.findViewById(R.id.category_banner);
		// The banner strip is a fixed 120 dips, turned into pixels the same way the code under
		// test does it, while the pages below it must still get some height.
		assertEquals(Utilities.getPixelsFromDips(pages, 120), strip.getHeight());
		assertTrue(pages.findViewById(R.id.category_pages).getHeight() > 0);
		assertEquals(2, ((android.view.ViewGroup) strip).getChildCount());
		// swiped to the last page, then shown with fewer pages: a swipe goes from the first one again
		ViewPagerCompatHorizontalScrollView scroller = (ViewPagerCompatHorizontalScrollView) pages.findViewById(R.id.category_scroller);
		LinearLayout dots = (LinearLayout) pages.findViewById(R.id.category_dots);
		// Two right-to-left swipes move the scroller forward twice; setPageIndicator then rebuilds
		// the dots with a count of 2.
		scroller.onRightToLeftSwipe();
		scroller.onRightToLeftSwipe();
		scroller.setPageIndicator(dots, 2);
		scroller.onRightToLeftSwipe();
		// The check compares dot 1's horizontal scale with zero tolerance, so 0.8 must be exactly
		// the value the scroller sets.
		assertEquals(0.8f, dots.getChildAt(1).getScaleX(), 0);
	}

	@Test
	public void aPopupItemOpensInAPopupThatATouchOutsideCloses() throws Exception {
		SymeVioFragmentActivity popup = open(open(startHome(), "More"), "Popup");
		View decor = popup.getWindow().getDecorView();
		// The popup's window is narrower than the display, which shows it is not laid out full
		// screen.
		assertTrue(decor.getWidth() < popup.getResources().getDisplayMetrics().widthPixels);
		// A touch at (10, 10) falls inside the window and leaves the activity running; the one at
		// the window's width plus 10 falls outside and finishes it.
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(popup.isFinishing());
		popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, decor.getWidth() + 10, 10, 0));
		assertTrue(popup.isFinishing());
	}
}
