/*
 * Runs the app end to end under Robolectric against a local backend on port 8765. startServer runs
 * once per JVM, newProcess clears the application's static fields before each test, startHome
 * walks from the launcher to the home screen, and open taps an item by its title and builds the
 * activity its intent names. waitFor pumps the main looper while polling, so replies from the
 * app's network threads get delivered. The view searches skip any view that is not visible, along
 * with its children.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Starts the backend stand-in once and runs the app from its launcher as a user would.
 */
public abstract class AppTestBase {
	/**
	 * Emptied before the server's first start, so each JVM run begins from a fresh store.
	 */
	static final File STORE = new File("target/backend-store-test");

	/** Once a JVM: the flag is a system property, which every Robolectric sandbox shares. */
	static synchronized void startServer() throws Exception {
		if (System.getProperty("backend.started") == null) {
			deleteAll(STORE);
			BackendServer.start(8765, new File("stubs/server/data"), STORE);
			System.setProperty("backend.started", "true");
		}
	}

	/** Each test is a new process: no image loader, queue or position left from the last one. */
	@Before
	public void newProcess() throws Exception {
		// A queue left by the previous test is stopped before its field is nulled; the other
		// fields are only nulled.
		for (String name : new String[] { "requestImgQueue", "mImageLoader", "mImageCache", "extra" }) {
			Field field = SymeVioApplication.class.getDeclaredField(name);
			field.setAccessible(true);
			if (field.get(null) instanceof RequestQueue) ((RequestQueue) field.get(null)).stop();
			field.set(null, null);
		}
	}

	/**
	 * Depth first: a directory's children go before it, since File.delete fails on a non-empty
	 * directory. A missing path gives null from listFiles, so only the delete is tried.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteAll(child);
		file.delete();
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Twenty-second deadline, checked only after a failed poll, so a condition that holds at
		// the deadline still passes; the failure message is "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/**
	 * Collects non-empty texts in depth-first order, dropping every view under a hidden parent.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/**
	 * Returns the first visible TextView whose text equals the title exactly, searched depth
	 * first, or null when none matches.
	 */
	static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** From the launcher to the home, declining the mailing list and closing the promo. */
	static SymeVioFragmentActivityCategory startHome() throws Exception {
		startServer();
		final SymeVioMain main = Robolectric.buildActivity(SymeVioMain.class).setup().get();
		// The mailing-list prompt is answered by its "Cancel" button.
		waitFor(() -> findText(main.getWindow().getDecorView(), "Cancel") != null);
		findText(main.getWindow().getDecorView(), "Cancel").performClick();
		// The promo must be shown before mbButton can close it.
		waitFor(() -> main.findViewById(R.id.promopopupContainer) != null
				&& main.findViewById(R.id.promopopupContainer).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.mbButton).performClick();
		// Main finishes once the promo closes, and the intent it started builds the home screen.
		waitFor(() -> main.isFinishing());
		final SymeVioFragmentActivityCategory home = Robolectric.buildActivity(SymeVioFragmentActivityCategory.class, nextStarted(main)).setup().get();
		// Home counts as ready once its "More" item is on screen.
		waitFor(() -> findText(home.getWindow().getDecorView(), "More") != null);
		return home;
	}

	/** Taps the item of that title, as a user would, and opens the screen it starts. */
	static SymeVioFragmentActivity open(final Activity activity, String title) throws Exception {
		waitFor(() -> findText(activity.getWindow().getDecorView(), title) != null);
		View item = findText(activity.getWindow().getDecorView(), title);
		AbsListView list = (AbsListView) activity.findViewById(android.R.id.list);
		// Inside a list, the tap goes through performItemClick so the list's item listener fires.
		// The position is the first visible position plus the row's child index, e.g. first
		// visible 5 and child 2 give 7. Items outside the list get a plain click.
		if (list != null && item.getParent() != null && list.indexOfChild(rowOf(list, item)) >= 0) {
			View row = rowOf(list, item);
			int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			item.performClick();
		}
		// Idling runs the click's handlers so the started intent is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = nextStarted(activity);
		final SymeVioFragmentActivity screen = Robolectric.buildActivity(SymeVioFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/**
	 * Climbs to the list's direct child; for a view outside the list it returns the topmost
	 * parent, which indexOfChild reports as -1.
	 */
	private static View rowOf(AbsListView list, View view) {
		while (view.getParent() != null && view.getParent() != list && view.getParent() instanceof View) view = (View) view.getParent();
		return view;
	}

	/**
	 * Each call consumes one recorded intent, returning null when none is left.
	 */
	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
