/*
 * Static helpers shared by the screens, in sections marked by banner comments. The network helpers
 * download on background threads with HttpURLConnection and add app and device headers. getData
 * writes each answer to a cache file named by the MD5 of its request, so a failed request can fall
 * back to the last copy. The screen helpers pick the fragment for a category item by its type and
 * start activities with their animations passed as extras. The auth helpers lay a login view over
 * the activity and post the credentials to the configuration's login URL, and the look helpers
 * read colours, fonts and sizes from the configuration's style object.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.symevio.SymeVio.SymeVioApplication.ABResult;
import com.symevio.SymeVio.SymeVioApplication.DownloadData;
import com.symevio.SymeVio.SymeVioApplication.OnABAuthListener;
import com.symevio.SymeVio.SymeVioApplication.OnAsyncDownloadCompleteListener;
import com.symevio.SymeVio.SymeVioApplication.OnAsyncDownloadQueueCompleteListener;
import com.symevio.SymeVio.SymeVioApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Static helpers shared by the screens: network and cache, screens and navigation, login, and the
 * look taken from the configuration's style.
 */
public class Utilities {

	/************ NETWORK ************/

	public static class QueueData {
		/**
		 * Null when the request failed and no cached copy existed.
		 */
		private final String content;

		QueueData(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}
	}

	public static class FileRequestQueue {
		/**
		 * Keyed by the request string, so duplicate requests in one batch share a single entry; a
		 * HashMap keeps no request order.
		 */
		private final HashMap<String, QueueData> queue = new HashMap<String, QueueData>();

		public HashMap<String, QueueData> getQueue() {
			return queue;
		}
	}

	/**
	 * The app id and device id are always sent. Latitude and longitude are added only when
	 * withDevice is true and a last location is known.
	 */
	public static HashMap<String, String> getGenericSymeVioHeaders(Context context, boolean withDevice) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-App-Id", String.valueOf(SymeVioApplication.getAppId(context)));
		headers.put("X-Device-Id", SymeVioApplication.getSymeVioId(context));
		Location location = withDevice ? SymeVioApplication.getGoogleServicesLocationClient(context) : null;
		if (location != null) {
			headers.put("X-Latitude", String.valueOf(location.getLatitude()));
			headers.put("X-Longitude", String.valueOf(location.getLongitude()));
		}
		return headers;
	}

	/**
	 * GET, or POST of the data; the body, or null on failure, goes to the listener on a worker thread.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, final boolean withDevice) {
		// One new thread per call. The listener runs on that thread, so a listener that touches
		// views must post to the main thread.
		new Thread(new Runnable() {
			public void run() {
				DownloadData result = new DownloadData();
				result._result = download(context, url, data, withDevice);
				if (listener != null) {
					listener.onAsyncDownloadComplete(result);
				}
			}
		}).start();
	}

	static String download(Context context, String sUrl, Map<String, String> data, boolean withDevice) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(sUrl).openConnection();
			// A server that accepts no connection fails after 15 s, and one that stops sending
			// fails after 30 s, instead of blocking the thread indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			for (Map.Entry<String, String> header : getGenericSymeVioHeaders(context, withDevice).entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// A non-null map makes this a form-encoded POST, with null values sent as empty.
			// Example: {"username": "a b", "password": "x&y"} becomes username=a+b&password=x%26y,
			// in the map's iteration order.
			if (data != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					if (body.length() > 0) body.append('&');
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status outside 200 to 299, such as 404 or 500, returns null, just as an
			// exception does; callers cannot tell the two apart.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			return readStream(connection.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection is released on every path, including the early null return and
			// exceptions.
			if (connection != null) connection.disconnect();
		}
	}

	private static String readStream(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// The bytes are collected in 8 KB chunks and decoded once at the end, so a multibyte UTF-8
		// character split across two reads still decodes correctly.
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/**
	 * Fetches each request (through realurl when given, which gets it as "url"), keeps each answer in
	 * the cache and falls back to the cached one when the request fails.
	 */
	public static void getData(final Activity activity, final String realurl, final String[] requests,
			final HashMap<String, String> datas, final String type, final OnAsyncDownloadQueueCompleteListener listener) {
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				FileRequestQueue queue = new FileRequestQueue();
				for (String request : requests) {
					String content;
					if (realurl != null) {
						// A fresh copy of datas for each request, so the caller's map is never
						// changed and one request's "url" never carries into the next.
						HashMap<String, String> post = datas == null ? new HashMap<String, String>() : new HashMap<String, String>(datas);
						post.put("url", request);
						content = download(context, realurl, post, false);
					} else {
						content = download(context, request, datas, false);
					}
					// The cache name comes from the request, not from realurl, so the same request
					// finds the same file whether or not it went through realurl.
					File cache = getPathFile(context, type, request);
					// A fresh answer overwrites the cache. A failure falls back to the cached
					// text, and with neither the entry holds null.
					if (content != null) {
						writeToFile(content, cache);
					} else if (cache.exists()) {
						content = readFile(cache);
					}
					queue.getQueue().put(request, new QueueData(content));
				}
				// Called once, after all requests have run one by one, on this worker thread.
				listener.onAsyncDownloadComplete(queue);
			}
		}).start();
	}

	/**
	 * Adds to and returns the given map, or a new one when it is null. Without a known location
	 * nothing is added.
	 */
	public static HashMap<String, String> getHashMapLocation(Activity activity, HashMap<String, String> datas) {
		if (datas == null) datas = new HashMap<String, String>();
		Location location = SymeVioApplication.getGoogleServicesLocationClient(activity);
		if (location != null) {
			datas.put("latitude", String.valueOf(location.getLatitude()));
			datas.put("longitude", String.valueOf(location.getLongitude()));
		}
		return datas;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * The cache file of a request: one folder a type under the app's cache folder, named by the URL's hash.
	 */
	public static File getPathFile(Context context, String type, String url) {
		// The path_cache string is filled with app_id. For type "json" the file is
		// cacheDir/folder/json/ followed by the URL's MD5.
		String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
		return new File(new File(new File(context.getCacheDir(), folder), type), md5(url));
	}

	public static void writeToFile(String data, File file) {
		try {
			// Creates the type folder on the first write. Write errors are printed and swallowed,
			// so the caller carries on without a cached copy.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String readFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (Exception e) {
			// A missing or unreadable file gives null, which callers read as no cache.
			return null;
		}
	}

	/**
	 * The configuration's infos as getData last cached them, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		// Builds the same URL that getData used for the infos request, since the cache file is
		// found only by that URL's hash.
		String url = context.getString(R.string.baseurl) + String.format(context.getString(R.string.app_info), SymeVioApplication.getAppId(context)) + "/infos";
		String content = readFile(getPathFile(context, "json", url));
		return content == null ? "" : content;
	}

	public static String getHashJson(Context context) {
		JSONObject json = SymeVioApplication.getJsonApp(context);
		// Null when no configuration is stored. Otherwise the hex MD5 of its JSON text, which
		// changes whenever the stored JSON text changes.
		return json == null ? null : md5(json.toString());
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving 32 characters; if MD5 is
			// unavailable, the decimal hashCode is used instead.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return String.valueOf(s.hashCode());
		}
	}

	/************ START AND DEVICE ************/

	public static void registerDevice(Activity activity) {
		// The device id is created once as a random UUID; later calls keep the stored one.
		if (TextUtils.isEmpty(SymeVioApplication.getSymeVioId(activity))) {
			SymeVioApplication.setSymeVioId(activity, UUID.randomUUID().toString());
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = SymeVioApplication.getJsonApp(activity);
		// Null when no configuration is stored or it has no "mailinglist" object.
		return json == null ? null : json.optJSONObject("mailinglist");
	}

	public static Intent getPushIntent(Context context, String pushId, String message) {
		Intent intent = new Intent(context, SymeVioMain.class);
		intent.putExtra(SymeVioApplication.AB_NOTIFICATION_PUSH_INTENT, message);
		intent.putExtra("pushid", pushId);
		// NEW_TASK lets the intent start from a service or receiver context; CLEAR_TOP closes
		// activities above an existing launcher in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static void setPushReceived(Context context, String pushId) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put("event", "push_received");
		event.put("pushid", pushId);
		// The events database is opened and closed for each event.
		DBEventsAdapter events = new DBEventsAdapter(context);
		events.addEvent(event);
		events.close();
	}

	/**
	 * True when the device's last position is within radius kilometres of the point.
	 */
	public static boolean inArea(Context context, double lat, double lng, double radius) {
		Location location = SymeVioApplication.getGoogleServicesLocationClient(context);
		if (location == null) {
			return false;
		}
		float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, distance);
		// distanceBetween gives metres and the radius is in kilometres: a radius of 0.5 accepts up
		// to 500 m. Without a last location the answer is false.
		return distance[0] <= radius * 1000;
	}

	public static boolean isBluetoothAvailable(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		// Reports the current state at once and never prompts the user.
		listener.callback(isBluetoothAvailable(activity));
	}

	public static void generateIbeaconsAreaNotification(Context context) {
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0);
		// Notification id 2, so a later call replaces this notification instead of adding another;
		// tapping it opens the Bluetooth settings.
		showNotification(context, 2, "Turn on Bluetooth to receive the offers nearby.", intent);
	}

	/**
	 * A notification of the app with its text, on the channel of the push messages.
	 */
	static void showNotification(Context context, int id, String text, PendingIntent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ab_channel_01")
				.setSmallIcon(R.drawable.ic_push_notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(intent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later need the channel before notify; creating a channel that already
		// exists does no harm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new android.app.NotificationChannel("ab_channel_01", "Channel AB", NotificationManager.IMPORTANCE_HIGH));
		}
		manager.notify(id, builder.build());
	}

	/************ SCREENS ************/

	/**
	 * The screen of an item, by its type, with the arguments it reads.
	 */
	public static Fragment getFragment(Activity activity, JSONObject item, ArrayList<Integer> path) {
		// Types match case-insensitively; a missing or unknown type gives "" or an unmatched
		// string and falls through to the contact screen.
		String type = item.optString("type");
		JSONObject option = item.optJSONObject("option");
		if (option == null) option = new JSONObject();
		Bundle args = new Bundle();
		// Every fragment gets its place in the tree, the item's popup flag (default false) and
		// tabletContent false; some types add their own option values.
		args.putIntegerArrayList("treeCategory", path);
		args.putBoolean("popup", item.optBoolean("popup", false));
		args.putBoolean("tabletContent", false);
		Fragment fragment;
		if (type.equalsIgnoreCase("category")) {
			fragment = new SymeVioFragmentCategory();
			args.putBoolean("isFeedOfFeed", option.optBoolean("feedoffeed", false));
		} else if (type.equalsIgnoreCase("web")) {
			fragment = new SymeVioFragmentWebView();
			args.putBoolean("webview", true);
		} else if (type.equalsIgnoreCase("feed")) {
			fragment = new SymeVioFragmentFeed();
		} else if (type.equalsIgnoreCase("audio")) {
			fragment = new SymeVioFragmentAudio();
		} else if (type.equalsIgnoreCase("gallery")) {
			fragment = new SymeVioFragmentGallery();
		} else if (type.equalsIgnoreCase("form")) {
			fragment = new SymeVioFragmentForm();
			args.putBoolean("feedFilter", option.optBoolean("feedfilter", false));
		} else if (type.equalsIgnoreCase("map")) {
			fragment = new SymeVioSupportMapFragment();
		} else if (type.equalsIgnoreCase("action")) {
			fragment = new SymeVioFragmentActionView();
			args.putString("uri", option.optString("uri"));
			args.putString("itype", option.optString("itype"));
			args.putString("sms_body", option.optString("sms_body"));
		} else {
			fragment = new SymeVioFragmentContact();
		}
		fragment.setArguments(args);
		return fragment;
	}

	private static Fragment webViewFragment(JSONObject option) {
		Bundle args = new Bundle();
		args.putBoolean("webview", true);
		try {
			// The web view reads its settings from "option" inside the "json" argument, so the
			// option is wrapped in that shape.
			args.putString("json", new JSONObject().put("option", option).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Fragment fragment = new SymeVioFragmentWebView();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment prepareWebViewFragmentUrl(Context context, String url) {
		try {
			// A "site" option loads the given URL; null is returned only if building the JSON
			// fails.
			return webViewFragment(new JSONObject().put("type", "site").put("url", url));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The HTML goes Base64 into option.txt, as the web view reads it.
	 */
	public static Fragment prepareWebViewFragmentContent(Activity activity, String html) {
		try {
			return webViewFragment(new JSONObject().put("txt", Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT)));
		} catch (Exception e) {
			return null;
		}
	}

	public static void startActivity(Activity activity, Intent intent, boolean finish, boolean clearTop) {
		startActivity(activity, intent, finish, clearTop, R.anim.push_left_in, R.anim.push_left_out, -1);
	}

	/**
	 * The animations travel as extras, so that the started activity's finish plays them back.
	 */
	public static void startActivity(Activity activity, Intent intent, boolean finish, boolean clearTop, int animIn, int animOut, int requestCode) {
		if (clearTop) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Stores the reverse animations for the way back: push_left_in is swapped for
		// push_right_in and push_left_out for push_right_out, and custom ones pass through
		// unchanged.
		intent.putExtra("animationIn", animIn == R.anim.push_left_in ? R.anim.push_right_in : animIn);
		intent.putExtra("animationOut", animOut == R.anim.push_left_out ? R.anim.push_right_out : animOut);
		// A negative request code, such as the -1 of the short overload, starts without expecting
		// a result.
		if (requestCode >= 0) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
		// Must run right after starting the activity to replace the default transition.
		activity.overridePendingTransition(animIn, animOut);
		if (finish) {
			activity.finish();
		}
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	public static void clearHistory(Activity activity, boolean all) {
		if (activity == null) return;
		if (all) {
			// Closes this activity and those below it in the task with the same affinity;
			// otherwise only this one closes.
			activity.finishAffinity();
		} else {
			activity.finish();
		}
	}

	public static boolean isPopupActivity(Activity activity) {
		return activity.getIntent().getBooleanExtra("popup", false);
	}

	public static boolean isPopupTouchOutOfBounds(Activity activity, MotionEvent event) {
		View decor = activity.getWindow().getDecorView();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Touch coordinates are relative to the window, so a point left of or above 0, or past the
		// decor's size, lies outside the popup.
		return x < 0 || y < 0 || x > decor.getWidth() || y > decor.getHeight();
	}

	public static boolean isTablet(Context context) {
		// Large and extra-large screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Tablets show the home in the configuration's layout and the other categories as a grid.
	 */
	public static String getTabletLayout(Activity activity, boolean home) {
		// The home uses the configuration's "layout", or "grid" when there is none; this needs a
		// stored configuration.
		return home ? SymeVioApplication.getJsonApp(activity).optString("layout", "grid") : "grid";
	}

	public static void share(Activity activity, String title, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		activity.startActivity(Intent.createChooser(intent, title));
	}

	/**
	 * Any request code but the profile's own (19) brings the picked file back to the fragment.
	 */
	public static void showFileChooser(Activity activity, Fragment fragment, String fileName) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Images only, returned to the fragment under request code 1; fileName is the chooser's
		// title.
		fragment.startActivityForResult(Intent.createChooser(intent, fileName), 1);
	}

	/**
	 * The content itself when it is a link, else the first link to a video in it.
	 */
	public static String getVideoUrl(String content) {
		if (content == null) return null;
		// Content that is one http or https link without spaces is returned trimmed. Otherwise the
		// first link ending in mp4, 3gp, webm, m3u8 or mkv is returned, query included, cut at
		// quotes, spaces or angle brackets; with no match the result is null.
		if (content.trim().matches("https?://\\S+")) return content.trim();
		Matcher m = Pattern.compile("(https?://[^\"'\\s<>]+\\.(mp4|3gp|webm|m3u8|mkv)[^\"'\\s<>]*)").matcher(content);
		return m.find() ? m.group(1) : null;
	}

	/************ AUTH ************/

	private static JSONObject getAuthOptions(Activity activity) {
		// Needs a stored configuration; a missing pageoption or auth gives an empty object, and
		// then the login and logout URLs are empty strings.
		JSONObject pageoption = SymeVioApplication.getJsonApp(activity).optJSONObject("pageoption");
		JSONObject auth = pageoption == null ? null : pageoption.optJSONObject("auth");
		return auth == null ? new JSONObject() : auth;
	}

	/**
	 * A logged-in user passes at once; otherwise the login form asks for the credentials (or
	 * Facebook) and the server's login URL checks them.
	 */
	public static void checkForAppAuth(final Activity activity, final View child, final OnABAuthListener callback, final boolean isHome) {
		final SymeVioApplication app = (SymeVioApplication) activity.getApplication();
		// An enabled logout button counts as a logged-in user, so no form is shown.
		if (app.getButtonLogoutEnabled(activity)) {
			callback.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final JSONObject auth = getAuthOptions(activity);
		// The overlay stays over the content until a login succeeds or Cancel removes it.
		final View view = inflateLoginView(activity);
		prepareDialogStyle(activity, view);
		((TextView) view.findViewById(R.id.message)).setText("Please log in to see this page.");
		final OnABAuthListener loggedIn = new OnABAuthListener() {
			public void onAuthListener(ABResult result) {
				// After a success the overlay is removed and the menu is rebuilt on the main
				// thread, since this listener can run on a download thread. The caller's callback
				// gets every result.
				if (result == ABResult.SUCCESS) {
					app.setButtonLogout(activity, true, isHome);
					app.setTimeoutAuthentication(activity);
					SymeVioApplication.prepareRunnableMainThread(activity, new Runnable() {
						public void run() {
							((ViewGroup) view.getParent()).removeView(view);
							activity.invalidateOptionsMenu();
						}
					});
				}
				callback.onAuthListener(result);
			}
		};
		// The Facebook button shows only when the auth options name a Facebook id.
		final String facebookId = auth.optString("facebook");
		if (!TextUtils.isEmpty(facebookId)) {
			View facebook = view.findViewById(R.id.facebook);
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.facebookLoginClicked(activity, facebookId, null, loggedIn);
				}
			});
		}
		Runnable yes = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", ((EditText) view.findViewById(R.id.username)).getText().toString());
				data.put("password", ((EditText) view.findViewById(R.id.password)).getText().toString());
				// The credential fields hide while the request runs.
				view.findViewById(R.id.auth).setVisibility(View.GONE);
				getRemoteFile(activity, auth.optString("loginurl"), data, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData result) {
						JSONObject answer = null;
						try {
							// A failed download, which passes a null body, and a body that is not
							// JSON both leave answer null and end as FAILED.
							answer = new JSONObject(result._result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Success needs "result": true in the answer. The user profile is stored
						// as JSON text, or as "" when the answer has none.
						if (answer != null && answer.optBoolean("result", false)) {
							app.setUserProfile(activity, answer.optJSONObject("user_profile") == null ? "" : answer.optJSONObject("user_profile").toString());
							loggedIn.onAuthListener(ABResult.SUCCESS);
						} else {
							loggedIn.onAuthListener(ABResult.FAILED);
						}
					}
				}, false);
			}
		};
		Runnable no = new Runnable() {
			public void run() {
				// Cancel closes only the current activity.
				clearHistory(activity, false);
			}
		};
		prepareRunnableAuth(activity, view, yes, no, true);
	}

	/**
	 * The login view over the activity's content.
	 */
	public static View inflateLoginView(Activity activity) {
		// Added to android.R.id.content, so the form covers the activity's layout without
		// replacing it.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_login, content, false);
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		// Both buttons get the header colour as background and the header_title colour as text.
		int header = setOrGetLayoutHeaderColor(activity, null, false, null);
		int title = getGenericColor(activity, null, "header_title");
		for (int id : new int[] { R.id.ok, R.id.cancel }) {
			TextView button = (TextView) view.findViewById(id);
			button.setBackgroundColor(header);
			button.setTextColor(title);
		}
	}

	/**
	 * OK runs yes; Cancel removes the view and runs no. With auth the credentials' fields show.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean auth) {
		if (auth) {
			view.findViewById(R.id.auth).setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The parent may already be gone, so the view is removed only when it is still
				// attached.
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
				no.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Logs out, then closes the screen (the profile tells its opener whether the home asked for
	 * the login), or rebuilds the home.
	 */
	public static void confirmLogout(final Activity activity) {
		final SymeVioApplication app = (SymeVioApplication) activity.getApplication();
		final boolean homeLogout = app.isButtonMenuLogoutHome(activity);
		logout(activity, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData result) {
				SymeVioApplication.prepareRunnableMainThread(activity, new Runnable() {
					public void run() {
						// The home activity is rebuilt in place. Other screens finish with
						// RESULT_OK and report whether the home had asked for the login.
						if (activity.getIntent().getBooleanExtra("home", false)) {
							activity.recreate();
						} else {
							activity.setResult(Activity.RESULT_OK, new Intent().putExtra("homeLogout", homeLogout));
							activity.finish();
						}
					}
				});
			}
		});
	}

	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		SymeVioApplication app = (SymeVioApplication) activity.getApplication();
		// The Facebook session is closed only for a Facebook login with an active session.
		if (app.getFacebookAuthenticate() && com.facebook.Session.getActiveSession() != null) {
			app.onClickLogout(activity);
		}
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		// The local state is cleared before the server call, so the user is logged out here even
		// if the request fails; the callback then gets a null body.
		getRemoteFile(activity, getAuthOptions(activity).optString("logouturl"), new HashMap<String, String>(), callback, false);
	}

	/************ LOOK ************/

	private static JSONObject getAppStyle(Context context) {
		JSONObject json = SymeVioApplication.getJsonApp(context);
		JSONObject style = json == null ? null : json.optJSONObject("style");
		return style == null ? new JSONObject() : style;
	}

	/**
	 * A colour of the style (the app's when null): key_color or key_bgcolor, with key_alpha or
	 * key_bgalpha from 0 to 1.
	 */
	public static int getGenericColor(Context context, JSONObject style, String key) {
		if (style == null) style = getAppStyle(context);
		// Defaults when the style gives no usable colour: black for "text", white for keys ending
		// in "title", dark grey otherwise.
		int color = key.equals("text") ? Color.BLACK : key.endsWith("title") ? Color.WHITE : Color.DKGRAY;
		try {
			// key_color wins over key_bgcolor, and only the first entry of a list is used. For
			// example, header_bgcolor "#3366cc,#ffffff" gives 3366cc, and an unparsable value
			// keeps the default.
			color = Color.parseColor(style.optString(key + "_color", style.optString(key + "_bgcolor")).split(",")[0].trim());
		} catch (Exception e) {
			// the default colour stays
		}
		// The alpha replaces the colour's own: header_alpha 0.5 gives round(127.5) = 128, so the
		// result is 0x803366cc. Without any alpha key the colour is opaque.
		double alpha = style.optDouble(key + "_alpha", style.optDouble(key + "_bgalpha", 1));
		return (color & 0x00ffffff) | ((int) Math.round(alpha * 255) << 24);
	}

	/**
	 * The first colour of a gradient "key_bgcolor" such as "#ff0000,#00ff00".
	 */
	public static int getFirstColorOfDrawable(JSONObject style, String key) {
		// A missing or unparsable value makes parseColor throw IllegalArgumentException, so
		// callers need a valid key_bgcolor.
		return Color.parseColor(style.optString(key + "_bgcolor").split(",")[0].trim());
	}

	public static void setFont(Activity activity, TextView view, JSONObject style, String key) {
		if (style == null) style = getAppStyle(activity);
		String font = style.optString(key + "_font");
		// Each part applies only when given: the font family, a size in sp above 0, and a colour
		// only when key_color itself exists.
		if (!TextUtils.isEmpty(font)) view.setTypeface(Typeface.create(font, Typeface.NORMAL));
		double size = style.optDouble(key + "_size", 0);
		if (size > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) size);
		if (style.has(key + "_color")) view.setTextColor(getGenericColor(activity, style, key));
	}

	/**
	 * The header colour of the configuration's style; with set, it also colours the view.
	 */
	public static int setOrGetLayoutHeaderColor(Activity activity, View view, boolean set, JSONObject json) {
		// Without a json the app's own style is used.
		JSONObject style = json == null ? null : json.optJSONObject("style");
		int color = getGenericColor(activity, style, "header");
		if (set && view != null) view.setBackgroundColor(color);
		return color;
	}

	private static ActionBar getActionBar(Activity activity) {
		return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}

	public static void setLayoutActionBar(AppCompatActivity activity, boolean home, JSONObject json) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null) return;
		// A "fullscreen" extra hides the bar, but it is still coloured and titled.
		if (activity.getIntent().getBooleanExtra("fullscreen", false)) actionBar.hide();
		actionBar.setBackgroundDrawable(new ColorDrawable(setOrGetLayoutHeaderColor(activity, null, false, json)));
		setTitleActionBar(activity, json, home);
		actionBar.setDisplayHomeAsUpEnabled(!home);
	}

	public static void setTitleActionBar(Activity activity, JSONObject json, boolean home) {
		// The home always shows the app name. Other screens show the json's "title", or the app
		// name when it is missing.
		String title = json == null || home ? null : json.optString("title", null);
		setTitleActionBar(activity, json, title == null ? activity.getString(R.string.app_name) : title, home);
	}

	public static void setTitleActionBar(Activity activity, JSONObject json, String title, boolean home) {
		ActionBar actionBar = getActionBar(activity);
		if (actionBar == null) return;
		android.text.SpannableString text = new android.text.SpannableString(title);
		// The title is coloured with header_title from the app's style, whatever the json holds.
		text.setSpan(new android.text.style.ForegroundColorSpan(getGenericColor(activity, null, "header_title")), 0, text.length(), 0);
		actionBar.setTitle(text);
	}

	/**
	 * The up arrow shows on every screen but the home; a json also gives the title.
	 */
	public static void setIconTitleActionBar(Activity activity, boolean home, JSONObject json) {
		ActionBar actionBar = getActionBar(activity);
		if (actionBar == null) return;
		actionBar.setDisplayHomeAsUpEnabled(!home);
		if (json != null) setTitleActionBar(activity, json, home);
	}

	public static void setIconMenu(final Activity activity, String name, final MenuItem item) {
		JSONObject json = SymeVioApplication.getJsonApp(activity);
		JSONArray images = json == null ? null : json.optJSONArray("images");
		// Every image entry with a matching name is requested, and each loaded bitmap replaces the
		// icon when it arrives. A null item or no images list does nothing.
		for (int i = 0; item != null && images != null && i < images.length(); i++) {
			JSONObject image = images.optJSONObject(i);
			if (image != null && name.equals(image.optString("name"))) {
				SymeVioApplication.addImageRequest(activity, new ImageRequest(image.optString("url"), new Response.Listener<Bitmap>() {
					public void onResponse(Bitmap bitmap) {
						item.setIcon(new BitmapDrawable(activity.getResources(), bitmap));
					}
				}, 0, 0, null, null));
			}
		}
	}

	public static void setProgressHeaderColor(Activity activity, View view, int id, JSONObject json) {
		View progress = view.findViewById(id);
		if (progress instanceof ProgressBar) {
			int color = setOrGetLayoutHeaderColor(activity, null, false, json);
			ProgressBar bar = (ProgressBar) progress;
			// Tints both the determinate and the indeterminate drawables with the header colour.
			if (bar.getProgressDrawable() != null) bar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			if (bar.getIndeterminateDrawable() != null) bar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	public static void setLayoutLoading(Activity activity, View view, int layoutId, int progressId, JSONObject json) {
		View layout = view.findViewById(layoutId);
		if (layout != null) {
			layout.setBackgroundColor(getGenericColor(activity, null, "bg"));
			setProgressHeaderColor(activity, layout, progressId, json);
		}
	}

	/**
	 * The style's background colour, and its image when one is given.
	 */
	public static void prepareContainerBackground(final Activity activity, View view, int id, JSONObject style, String image, final boolean tiled) {
		final View container = view.findViewById(id);
		if (container == null) return;
		// The colour shows at once; a loaded image then replaces it, repeated in both directions
		// when tiled.
		container.setBackgroundColor(getGenericColor(activity, style, "bg"));
		if (!TextUtils.isEmpty(image)) {
			SymeVioApplication.addImageRequest(activity, new ImageRequest(image, new Response.Listener<Bitmap>() {
				public void onResponse(Bitmap bitmap) {
					BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
					if (tiled) drawable.setTileModeXY(android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT);
					container.setBackground(drawable);
				}
			}, 0, 0, null, null));
		}
	}

	/**
	 * The banners of a layoutoption as pages that turn by themselves, with a dot a page.
	 */
	public static void setBanners(Activity activity, View view, JSONObject layoutoption, ViewGroup container) {
		JSONArray banners = layoutoption.optJSONArray("banners");
		if (banners == null || banners.length() == 0) return;
		if (container == null) container = (ViewGroup) view.findViewById(R.id.banner);
		container.setVisibility(View.VISIBLE);
		// One page per banner, each the full screen width and 120 dp high, laid side by side
		// inside a horizontal scroller.
		final ViewPagerCompatHorizontalScrollView scroller = new ViewPagerCompatHorizontalScrollView(activity, null);
		scroller.setBanner(true);
		scroller.setHorizontalScrollBarEnabled(false);
		LinearLayout pages = new LinearLayout(activity);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = getPixelsFromDips(activity, 120);
		for (int i = 0; i < banners.length(); i++) {
			NetworkImageView image = new NetworkImageView(activity);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			setImageView(activity, image, banners.optJSONObject(i).optString("image"));
			pages.addView(image, new LinearLayout.LayoutParams(width, height));
		}
		scroller.addView(pages);
		// The generated id lets the dot strip align to the scroller's bottom.
		scroller.setId(View.generateViewId());
		container.addView(scroller, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		LinearLayout dots = new LinearLayout(activity);
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Over the scroller's lower edge: a wrap_content strip with a child on its own bottom fills the screen.
		params.addRule(android.widget.RelativeLayout.ALIGN_BOTTOM, scroller.getId());
		params.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
		container.addView(dots, params);
		scroller.setPageIndicator(dots, banners.length());
		// Every 4 s the scroller moves on and schedules the next step, so the loop runs for as
		// long as the view's handler runs it.
		scroller.postDelayed(new Runnable() {
			public void run() {
				scroller.animation();
				scroller.postDelayed(this, 4000);
			}
		}, 4000);
	}

	/**
	 * The ad slot: the configuration's "adv" HTML over the page's banner place.
	 */
	public static void setAdv(Activity activity, View view) {
		String adv = SymeVioApplication.getJsonApp(activity).optString("adv");
		ViewGroup slot = (ViewGroup) view.findViewById(R.id.banner);
		// Nothing is added when there is no ad HTML or the view has no banner slot; a stored
		// configuration is needed.
		if (TextUtils.isEmpty(adv) || slot == null) return;
		WebView web = new WebView(activity);
		// The server as base URL lets relative links in the ad resolve against it.
		web.loadDataWithBaseURL(((SymeVioApplication) activity.getApplication()).getServer(), adv, "text/html", "utf-8", null);
		slot.addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixelsFromDips(activity, 50)));
	}

	public static PullToRefreshAttacher setLayoutPtrHeader(Activity activity, JSONObject json) {
		return PullToRefreshAttacher.get(activity);
	}

	public static void setLayoutPtrHeaderColor(Activity activity, View header, JSONObject json) {
		header.setBackgroundColor(setOrGetLayoutHeaderColor(activity, null, false, json));
	}

	public static void setImageView(Activity activity, NetworkImageView view, String url) {
		view.setImageUrl(url, SymeVioApplication.getImageLoader(activity));
	}

	/**
	 * A new bitmap whose longer side is size pixels.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int size) {
		if (bitmap == null) return null;
		// Example: 800×600 with size 200 gives a scale of 0.25 and a result of 200×150. Neither
		// side drops below 1 px.
		float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// createScaledBitmap can return the same bitmap when the size does not change, so an
		// immutable copy is made to keep the result a new bitmap.
		return resized == bitmap ? bitmap.copy(bitmap.getConfig(), false) : resized;
	}

	public static int getPixelsFromDips(Activity activity, float dips) {
		// Adding 0.5 rounds to the nearest pixel: 33 dp at density 1.5 is 49.5, which becomes 50.
		return (int) (dips * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getActionBarHeight(Activity activity) {
		TypedValue value = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
		}
		// 0 when the theme defines no action bar size.
		return 0;
	}

	/**
	 * Fades the first view in and hides the second, on the main thread whatever the caller's.
	 */
	public static void showContentAnimation(Activity activity, final View show, final View hide) {
		SymeVioApplication.prepareRunnableMainThread(activity, new Runnable() {
			public void run() {
				// Hiding comes first, so the two views never show together during the fade; either
				// view may be null.
				if (hide != null) hide.setVisibility(View.GONE);
				if (show != null) {
					show.setAlpha(0f);
					show.setVisibility(View.VISIBLE);
					show.animate().alpha(1f).setDuration(300);
				}
			}
		});
	}

	/**
	 * Fades a fragment's content in, with its loading view over it while it works.
	 */
	public static void showFragmentContentAnimation(View view) {
		// The progress layout shows while the whole view fades in over 300 ms.
		View progress = view.findViewById(R.id.progress_layout);
		if (progress != null) progress.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		view.animate().alpha(1f).setDuration(300);
	}

	public static void showFragmentLoadingAnimation(View view) {
		View loading = view.findViewById(R.id.progress_layout_fragment);
		if (loading != null) loading.setVisibility(View.VISIBLE);
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCream() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Web pages run scripts and keep their storage; the clients give progress, the loading view's
	 * end, links inside the page and the page's file input.
	 */
	public static void setWebViewOptions(Activity activity, Context context, WebView webView, SymeVioFragmentWebView fragment,
			SymeVioWebClient.Callback callback, JSONObject option) {
		WebSettings settings = webView.getSettings();
		// Scripts and DOM storage are on; the wide viewport with overview mode fits the page to
		// the screen width.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// New clients on each call: the web client handles links and the end of loading, and the
		// chrome client handles progress, file inputs and full-screen video.
		webView.setWebViewClient(new SymeVioWebClient(activity, callback));
		webView.setWebChromeClient(new SymeVioWebChromeClient(activity, fragment));
	}
}
