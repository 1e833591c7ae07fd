/*
 * Checks the map screens built from a KML file and from a feed, and what a marker's info window
 * does. map obtains the GoogleMap from the fragment in content_frame and waits until the marker
 * count matches, because markers arrive after the data loads. The app's registered info window
 * adapter and click listener are read back by reflection and called directly, so a tap is played
 * without a rendered map.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestBase {

	/** The map of a map screen, once it has as many markers as expected. */
	private static GoogleMap map(SymeVioFragmentActivity screen, int markers) throws Exception {
		// A one-slot array lets the callback lambda hand the map out, since a lambda may only
		// capture effectively final locals.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && map[0].getMarkers().size() == markers);
		return map[0];
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
		return titles;
	}

	/** What the stand-in keeps for the renderer that a real map would use on a tap. */
	private static Object kept(GoogleMap map, String name) throws Exception {
		// getDeclaredField also finds private fields, and setAccessible lifts the access check so
		// the registered callback can be read. If the field is renamed, this throws
		// NoSuchFieldException.
		Field field = GoogleMap.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(map);
	}

	@Test
	public void theKmlMapAndTheFeedMapShowTheirPlacemarks() throws Exception {
		SymeVioFragmentActivityCategory home = startHome();
		GoogleMap kml = map(open(home, "Where we are"), 3);
		assertEquals(Arrays.asList("Rome shop", "Milan shop", "Head office"), titles(kml));
		// Index 1 is the Milan placemark: as the titles check shows, the markers keep the file's
		// order.
		assertEquals("Piazza del Duomo, Milan. Open 9:00-20:00.", kml.getMarkers().get(1).getSnippet());
		assertEquals(45.4642, kml.getMarkers().get(1).getPosition().latitude, 1e-9);
		assertEquals(9.19, kml.getMarkers().get(1).getPosition().longitude, 1e-9);

		GoogleMap feed = map(open(open(home, "More"), "Feed map"), 2);
		assertEquals(Arrays.asList("New shop opens in Rome", "Summer offer"), titles(feed));
	}

	@Test
	public void aMarkerWindowOpensItsDetailsOrTheRouteFromTheLastPosition() throws Exception {
		// The location permission is granted and a GPS position at 41.9, 12.5 is simulated before
		// the first read, so that read finds a position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.9);
		here.setLongitude(12.5);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// the app reads the position once, when first asked
		SymeVioApplication.getGoogleServicesLocationClient(RuntimeEnvironment.getApplication());

		SymeVioFragmentActivity screen = open(startHome(), "Where we are");
		GoogleMap map = map(screen, 3);
		Marker rome = map.getMarkers().get(0);
		View window = ((GoogleMap.InfoWindowAdapter) kept(map, "infoWindowAdapter")).getInfoContents(rome);
		assertEquals("Rome shop", ((TextView) window.findViewById(R.id.title)).getText().toString());

		GoogleMap.OnInfoWindowClickListener click = (GoogleMap.OnInfoWindowClickListener) kept(map, "onInfoWindowClickListener");
		click.onInfoWindowClick(rome);
		// Item 0 of the window's choice dialog opens the placemark's details in a new screen,
		// whose WebView receives the description as data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SymeVioFragmentActivity details = Robolectric.buildActivity(SymeVioFragmentActivity.class, nextStarted(screen)).setup().get();
		waitFor(() -> details.findViewById(R.id.content) != null
				&& shadowOf((WebView) details.findViewById(R.id.content)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf((WebView) details.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data
				.contains("Piazza della Rotonda, Rome. Open 9:00-19:00."));

		click.onInfoWindowClick(rome);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 starts a maps route. saddr is the simulated position 41.9,12.5 and daddr is the
		// Rome marker's position 41.8986,12.4769.
		assertEquals("http://maps.google.com/maps?saddr=41.9,12.5&daddr=41.8986,12.4769", nextStarted(screen).getDataString());
	}
}
