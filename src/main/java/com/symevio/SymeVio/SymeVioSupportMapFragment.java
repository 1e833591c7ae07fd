/*
 * Map fragment that waits for its view's first layout, then requests the GoogleMap asynchronously.
 * When the map arrives, map type and traffic come from static settings shared by all instances, a
 * custom info window is installed, and markers are loaded according to the category JSON's
 * "option": a geocoded address, a KML URL, or a server feed. Downloaded KML is parsed on the main
 * thread into MarkerData, added as markers, and the camera is fitted to their bounds. Clicking an
 * info window opens the marker's description, or offers a choice between that and turn-by-turn
 * navigation.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response.Listener;
import com.android.volley.toolbox.ImageRequest;
import com.symevio.SymeVio.SymeVioApplication.DownloadData;
import com.symevio.SymeVio.SymeVioApplication.OnAsyncDownloadCompleteListener;
import com.symevio.SymeVio.Other.MarkerData;
import com.symevio.SymeVio.Other.SaxXmlParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SymeVioSupportMapFragment extends SupportMapFragment implements
		OnMapReadyCallback {

	private GoogleMap mMap;

	private View view;
	/**
	 * These three settings are static, so a change made through one instance affects every
	 * instance from its next setup on.
	 */
	private static boolean showPosition = false;
	private static int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private static boolean traffic = false;
	/**
	 * Category configuration; it is read again on info-window clicks to get the "route" flag.
	 */
	private JSONObject json;
	/**
	 * Last successfully parsed markers; setMapType uses them to fit the camera again.
	 */
	private MarkerData[] markerInfo;

	private SymeVioApplication app;
	private String LOG_TAG = SymeVioSupportMapFragment.class
			.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = super.onCreateView(inflater, container, savedInstanceState);

		// The listener removes itself on the first layout, so getMapAsync is requested once per
		// created view.
		if (view.getViewTreeObserver().isAlive()) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {

							// gets called after layout has been done
							if (!Utilities.hasJellyBean()) {
								view.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								view.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}

							getMapAsync(SymeVioSupportMapFragment.this);

						}
					});
		}
		return view;
	}

	public void setupMap() {

		app = (SymeVioApplication) getActivity().getApplication();

		// Receive des category...
		ArrayList<Integer> treeCategory = new ArrayList<Integer>();
		// If the "treeCategory" argument is absent, an empty list is passed to getABCategory.
		ArrayList<Integer> argIds = getArguments().getIntegerArrayList(
				"treeCategory");

		if (argIds != null) {
			treeCategory.addAll(argIds);
		}

		// instance loading...
		json = SymeVioApplication.getABCategory(getActivity(),
				treeCategory);

		// setup map...
		if (mMap != null) {

			// Without an "option" object nothing is placed; a missing "maptype" defaults to
			// "fallback", which matches no branch.
			JSONObject option = json.optJSONObject("option");

			if (option != null) {

				String mapType_ = option.optString("maptype", "fallback");

				if (mapType_.equalsIgnoreCase("address")) {
					final String address = option.optString("address");

					// The lookup goes to the network, so it runs on a worker thread and the marker is
					// added on the main thread. geocode returns 0,0 on failure, so the marker and
					// zoom then land at that point.
					new Thread(new Runnable() {
						public void run() {
							final LatLng coord = geocode(address);
							SymeVioApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
								public void run() {
									mMap.addMarker(new MarkerOptions().position(coord).title(
											address));
									zoom(coord);
								}
							});
						}
					}).start();

				} else if (mapType_.equalsIgnoreCase("kml")) {

					final String sUrl = option.optString("kml");

					new Thread(new Runnable() {
						public void run() {
							// The callback's thread does not matter, because
							// parseAndPrepareMarkers posts its work to the main thread.
							JSONManager.getUrlMap(getActivity(), sUrl,
									new OnAsyncDownloadCompleteListener() {

										@Override
										public void onAsyncDownloadComplete(
												DownloadData content) {
											String data = content._result;
											parseAndPrepareMarkers(data);

										}
									});
						}
					}).start();

				} else if (mapType_.equalsIgnoreCase("feed")) {

					// Feed URL = server base + get_feed_kml formatted with the "feed" option
					// value.
					String sUrl = app.getServer()
							+ String.format(
									getString(R.string.get_feed_kml),
									option.optString("feed"));

					Utilities.getRemoteFile(getActivity(), sUrl, null,
							new OnAsyncDownloadCompleteListener() {

								public void onAsyncDownloadComplete(
										DownloadData d) {
									String response = d._result;
									parseAndPrepareMarkers(response);
								}

							}, false);
				}
			}
		}
	}

	private LatLng geocode(String address) {

		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		List<Address> indirizzi;
		LatLng coord;
		try {
			// At most one result is requested, and the first match gives the coordinate.
			indirizzi = geocoder.getFromLocationName(address, 1);
			if (indirizzi.size() > 0) {
				coord = new LatLng(indirizzi.get(0).getLatitude(), indirizzi.get(
						0).getLongitude());
			} else {
				coord = new LatLng(0f, 0f);
			}
		} catch (IOException e) {
			e.printStackTrace();
			coord = new LatLng(0f, 0f);
		}

		return coord;
	}

	public void setMarkers(final MarkerData[] markerData) {

		if (markerData != null) {
			for (int i = 0; i < markerData.length; i++) {

				LatLng coord = new LatLng(markerData[i].getLat(),
						markerData[i].getLng());

				if (coord != null) {

					// Each iteration has its own final options object, so each image callback sets
					// the icon of its own marker.
					final MarkerOptions options = new MarkerOptions();

					// position
					options.position(coord);
					String nome = markerData[i].getNome();

					if (nome != null) {
						options.title(nome);
					}

					// description
					String desc = markerData[i].getDescrizione();

					if (desc != null) {
						options.snippet(desc);
					}

					String icon = markerData[i].getIconUrl();

					if (icon != null) {
						// The marker is added only inside the response callback; maxWidth and
						// maxHeight of 0 leave the image unscaled.
						ImageRequest imageRequest = new ImageRequest(icon,

						new Listener<Bitmap>() {

							@Override
							public void onResponse(Bitmap response) {
								options.icon(BitmapDescriptorFactory
										.fromBitmap(response));
								mMap.addMarker(options);
							}
						}, 0, 0, null, null);

						SymeVioApplication.addImageRequest(getActivity(),
								imageRequest);
					} else {
						// icon default
						options.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.icn_location));
						mMap.addMarker(options);
					}
				}
			}

			// call location showPosition
			showPosition();

			// zoom level
			autoZoom(markerData);
		}
	}

	/**
	 * Ignores a null coord and any zoom level of 0 or below. If the camera cannot move yet because
	 * layout is not ready, the move is retried once after the next layout.
	 */
	public void zoom(LatLng coord, int zoomLevel) {

		// zoom of the default point
		if (coord != null && zoomLevel > 0) {

			try {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coord,
						zoomLevel));
			} catch (IllegalStateException e) {
				// cannot perform zoom because layout is not ready
				if (view.getViewTreeObserver().isAlive()) {
					view.getViewTreeObserver().addOnGlobalLayoutListener(
							new OnGlobalLayoutListener() {

								@Override
								public void onGlobalLayout() {

									// gets called after layout has been done
									if (!Utilities.hasJellyBean()) {
										view.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										view.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}

									mMap.animateCamera(CameraUpdateFactory
											.newLatLngZoom(coord, zoomLevel));

								}
							});
				}
			}
		}
	}

	public void zoom(LatLng coord) {

		// A single address is shown at fixed zoom level 19.
		zoom(coord, 19);
	}

	public void autoZoom(MarkerData[] markerData) {

		// autozoom to show all markers
		double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;

		if (markerData != null) {
			for (int i = 0; i < markerData.length; i++) {
				double lat = markerData[i].getLat();
				double lon = markerData[i].getLng();
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);

			}

		}

		LatLngBounds latLonBounds = null;

		try {

			latLonBounds = new LatLngBounds(new LatLng(minLat, minLon),
					new LatLng(maxLat, maxLon));

			// The bounds get 50 pixels of padding; newLatLngBounds fails before layout, and the
			// catch then retries after the next layout.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLonBounds,
					50));
		} catch (Exception e) {
			if (view.getViewTreeObserver().isAlive()) {
				if (latLonBounds != null) {
					final LatLngBounds latLonBound = latLonBounds;
					view.getViewTreeObserver().addOnGlobalLayoutListener(
							new OnGlobalLayoutListener() {

								@Override
								public void onGlobalLayout() {

									// gets called after layout has been done
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										view.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										view.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}

									mMap.moveCamera(CameraUpdateFactory
											.newLatLngBounds(latLonBound, 50));
								}
							});
				}
			}
		}
	}

	/**
	 * Html.fromHtml drops the tags and decodes entities, and the result is returned as plain text.
	 */
	public String stripTag(String html) {
		return Html.fromHtml(html).toString();
	}

	private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // For origin (45.1, 9.2) and destination (46, 10) this gives
        // "saddr=45.1,9.2&daddr=46.0,10.0".
        return "http://maps.google.com/maps?" + "saddr=" + origin.latitude + "," + origin.longitude +
                "&daddr=" + dest.latitude + "," + dest.longitude;
    }

	/**
	 * Order matters: type, traffic and adapter are applied before setupMap adds markers.
	 */
	public void setupMapIfNeeded() {

		if (mMap != null) {

			// setup mapType
			mMap.setMapType(mapType);

			// setup traffic
			showTraffic();

			mMap.setInfoWindowAdapter(new InfoWindowAdapter() {
				@Override
				public View getInfoWindow(final Marker marker) {
					// Returning null keeps the default window frame and fills it through
					// getInfoContents.
					return null;
				}

				@Override
				public View getInfoContents(final Marker marker) {
					View v = getActivity().getLayoutInflater().inflate(
							R.layout.infoitem, null);

					TextView tvTitle = (TextView) v.findViewById(R.id.title);
					tvTitle.setText(marker.getTitle());
					tvTitle.setTypeface(null, Typeface.BOLD);

					ImageView logo = (ImageView) v.findViewById(R.id.icon);

					// handle click on the balloon to view marker details
					mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker) {

							// "route" defaults to false; when it is true, the user picks between
							// details and navigation.
							boolean route = json.optJSONObject("option")
									.optBoolean("route", false);

							// show details
							if (!route) {
								viewMarkerDetails(marker);
							} else { // let the user choose details or navigation
								final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
										getActivity());

								builderSingle.setTitle("Select the action:");
								final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
										getActivity(),
										android.R.layout.simple_list_item_1);
								arrayAdapter.add("Details");
								arrayAdapter.add("Navigator");

								builderSingle.setNegativeButton("cancel",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});

								builderSingle.setAdapter(arrayAdapter,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// which is the list index, matching the order in
												// which "Details" and "Navigator" were added.
												switch (which) {
												case 0:
													viewMarkerDetails(marker);
													break;
												case 1:
													// The origin is the current position from the
													// location client, and the destination is the
													// clicked marker's position.
													double currentLatitude = SymeVioApplication
															.getGoogleServicesLocationClient(
																	app)
															.getLatitude();
													double currentLongitude = SymeVioApplication
															.getGoogleServicesLocationClient(
																	app)
															.getLongitude();
													LatLng origin = new LatLng(
															currentLatitude,
															currentLongitude);
													LatLng dest = marker
															.getPosition();

													// Enable navigator route google map
													String url = getDirectionsUrl(
															origin, dest);

													Intent navigation = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(url));
													// ACTION_VIEW hands the directions URL to whatever
													// app handles it.
													startActivity(navigation);

													break;
												default:
													break;
												}

											}
										});
								builderSingle.show();

							}
						}
					});

					logo.setImageResource(R.drawable.icn_arrow);

					return v;
				}
			});

			// map ok...now parsing kml data
			setupMap();
		}
	}

	private void viewMarkerDetails(Marker marker) {

		String descrizione = marker.getSnippet();

		// Only snippets longer than one character open a web view showing them as content.
		if (descrizione != null && descrizione.length() > 1) {

			Activity activity = getActivity();
			Fragment fragment = Utilities.prepareWebViewFragmentContent(
					activity, descrizione);
			Intent intent = new Intent(activity, SymeVioFragmentActivity.class);
			intent.putExtra("isSecondaryActivity", true);
			intent.putExtra("fragmentClass", fragment.getClass()
					.getCanonicalName());
			intent.putExtras(fragment.getArguments());
			Utilities.startActivity(activity, intent, false, false);
		}
	}

	public void setMapType(int mapType_) {
		// Requires onMapReady to have run. The static type also applies to other instances, and
		// the camera is fitted to the last parsed markers.
		SymeVioSupportMapFragment.mapType = mapType_;
		mMap.setMapType(mapType);

		// setup zoom
		autoZoom(markerInfo);
	}

	public void showPosition() {

		// Applies the current static flag; setShowPosition alone changes nothing on the map until
		// this runs.
		mMap.setMyLocationEnabled(showPosition);
	}

	public void showTraffic() {

		// Likewise, setTraffic only takes effect when this is called.
		mMap.setTrafficEnabled(traffic);
	}

	public void setShowPosition(boolean enabled) {
		SymeVioSupportMapFragment.showPosition = enabled;

	}

	public boolean getShowPosition() {
		return SymeVioSupportMapFragment.showPosition;
	}

	public void setTraffic(boolean enabled) {
		SymeVioSupportMapFragment.traffic = enabled;
	}

	public boolean getTraffic() {
		return SymeVioSupportMapFragment.traffic;
	}

	private void parseAndPrepareMarkers(final String kmlToParse) {

		SymeVioApplication.prepareRunnableMainThread(getActivity(),
				new Runnable() {
					public void run() {
						// Null or empty text is skipped. markerInfo changes only when at least one
						// marker was parsed, so otherwise the previous set remains.
						if (!TextUtils.isEmpty(kmlToParse)) {

							SaxXmlParser parser = new SaxXmlParser(kmlToParse,
									getActivity());

							MarkerData[] markerData = parser.getMarkerData();

							if (markerData.length > 0) {
								setMarkers(markerData);
								markerInfo = markerData;
							}

						}
					}
				});
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Called once getMapAsync, requested from the first layout, completes; the setup below
		// needs this field to be non-null.
		mMap = googleMap;

		setupMapIfNeeded();
	}

}
