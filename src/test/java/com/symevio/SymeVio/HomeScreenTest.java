/*
 * Starts the app at its home screen and checks that the decor view shows the seven top-level
 * category labels of the example configuration. It then renders that view into a PNG under target,
 * so the layout can be looked at.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the README runs it: from the launcher to the home screen of the example configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest extends AppTestBase {

	@Test
	public void startShowsTheTopCategories() throws Exception {
		final SymeVioFragmentActivityCategory activity = startHome();
		assertEquals(true, activity.getIntent().getBooleanExtra("home", false));
		View screen = activity.getWindow().getDecorView();
		List<String> texts = texts(screen);
		System.out.println("Home screen: " + texts);
		assertTrue(texts.containsAll(java.util.Arrays.asList("News", "Web", "Podcast", "Gallery", "Contact us", "Where we are", "More")));

		// Native graphics mode lets draw put real pixels into the bitmap. The bitmap takes the
		// decor view's laid-out width and height, so it reflects the screen only after startHome
		// has set the activity up.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/home-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/home-screen.png");
	}
}
