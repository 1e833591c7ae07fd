/*
 * Application object for the app: it keeps process-wide state and helpers that activities reach by
 * casting getApplication(). Most settings live in one SharedPreferences file. The app
 * configuration JSON is cached in a static field and loaded from preferences or a cached file on
 * first use. Startup runs through init(), which picks demo, release or push mode, and then through
 * job methods (mailing list, promo popup, beacons, auth checks) that each report back through a
 * callback so callers can chain them. Facebook login stores the calling activity and listener in
 * fields that the session status callback later reads.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.symevio.SymeVio.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

public class SymeVioApplication extends MultiDexApplication implements Session.StatusCallback {
    @SuppressWarnings("unused")
    private final static String TAG = "SymeVioApplication";
    /**
     * Name of the single preferences file that every getter and setter here reads and writes,
     * including the timestamp keys written by setNextFeed.
     */
    public static final String AB_SHARED_PREFERENCES = "com.symevio.SymeVio.AB_SHARED_PREFERENCES";

    /**
     * Size passed to the bitmap memory cache: 4 * 1024 * 1024 = 4,194,304.
     */
    private static final int MEMORY_CACHE = 4*1024*1024;
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    private static RequestQueue requestImgQueue;

    /**
     * Static cache of the app configuration JSON, filled lazily by getJsonApp or directly by
     * setJsonApp; it is shared by every caller in the process.
     */
    private static JSONObject jsonApp;

    private static boolean demo = false;
    private boolean isLayoutTab = false;
    private boolean isLayoutFixedMenu = false;
    private boolean isLayoutTabSlide = false;
    private FFmpegMediaPlayer player;
    private static SymeVioExtra extra;
    private boolean gpsEnabled;
    private boolean noLandscape;
    private String server;
    /**
     * Zero means not yet set; getAppId then parses R.string.app_id on first use.
     */
    private static int APP_ID;

    public final static int AB_NOTIFICATION_AUDIO = 0;
    public final static int AB_NOTIFICATION_PUSH = 1;
    public final static int MENU_LOGOUT = 16777201;
    public final static int MENU_PROFILE = 16777202;
    public final static String AB_NOTIFICATION_PUSH_INTENT = "com.symevio.SymeVio.PUSH_INTENT";

    /**
     * Holds the last feed parsed by getFeed; it keeps that value when a later parse fails.
     */
    private JSONObject feeds;
    /**
     * Set by facebookLoginClicked and invoked by facebookView once the session is open, so login
     * must start before any status callback arrives.
     */
    private OnABAuthListener authCallback;
    private static WebView advWebView;
    /**
     * Activity from the latest facebookLoginClicked call, used by the background registration
     * thread to reach the application and the app id.
     */
    private Activity activity;
    public boolean facebookSessionStarted = false;

    public void onCreate() {
        super.onCreate();
        // Runs at process start, before any activity calls init().
        registerToExternalPushService(getApplicationContext());
    }

    /************ START APPLICATION AREA ************/

    public interface ABSwipeToRefreshListener {
        void onRefresh();
    }
    
    public enum ABResult {
        SUCCESS,
        FAILED
    }

    public enum ABMode {
        DEMO,
        RELEASE,
        PUSH
    }

    public void registerToExternalPushService(Context ctx) {
        getParseInfo(ctx);
    }

    /**
     * When the launching intent carries the push extra, the callback gets PUSH at once and none of
     * the setup below runs. Otherwise layout flags are reset, the demo and GPS flags come from
     * string resources ("1" means on), the server falls back to the base URL, and the device is
     * registered. Only release mode stores the app id here. In demo mode APP_ID stays unset until
     * getAppId reads the resource lazily.
     */
    public void init(Activity main, SymeVioMain.OnABModeListener callback) {
        if (main.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            callback.callback(ABMode.PUSH);
        } else {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            setAppDemo(getString(R.string.demo).equals("1"));
            // A null server makes setServer store R.string.baseurl.
            setServer(main, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));
            Utilities.registerDevice(main);
            enableBluetoothNotification(getApplicationContext(), true);

            if (isDemoApp()) {
                callback.callback(ABMode.DEMO);
            } else {
                setAppId(main, Integer.parseInt(getString(R.string.app_id)));
                callback.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the config has a "beacons" entry holding at least one element; it reads the
     * shared static config through getJsonApp.
     */
    public static boolean hasBeacons(Activity context) {
        boolean val = false;

        if (getJsonApp(context).has("beacons")) {
            JSONArray ibeacons = getJsonApp(context).optJSONArray("beacons");

            if (ibeacons.length() > 0) {
                val = true;
            }
        }

        return val;
    }

    /**
     * Each call initialises the returned bar again for the given activity and size.
     */
    public MessageBar getAbMessageBar(Activity context, boolean isSmall) {
        MessageBar messageBar = MessageBar.getInstance(context);
        messageBar.init(context, isSmall);

        return messageBar;
    }

    /**
     * The helper object is built and given the context only on the first call. Later calls reuse
     * it and ignore their context, returning its last known location.
     */
    public static Location getGoogleServicesLocationClient(Context context) {
        if (extra == null) {
            extra = new SymeVioExtra();
            extra.setUserLocationRetrieve(context);
        }

        return extra.getLastLocation();
    }

    private void setAppDemo(boolean demo) {
        SymeVioApplication.demo = demo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Creates one image request queue for the process, backed by a disk cache under the cache
     * directory at the path_cache format filled with the app id, plus "/images". It is started
     * once on creation, and later calls return the same queue whatever activity is passed.
     */
    public static RequestQueue getRequestImgQueue(Activity ctx) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new com.android.volley.toolbox.DiskBasedCache(new java.io.File(ctx.getCacheDir(), String.format(ctx.getString(R.string.path_cache), String.valueOf(ctx.getString(R.string.app_id)))+"/images")), new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack()));
            requestImgQueue.start();
        }

        return requestImgQueue;
    }

    public static void addImageRequest(Activity ctx, ImageRequest imageRequest) {
        getRequestImgQueue(ctx).add(imageRequest);
    }

    /**
     * The loader and its memory cache are created together on first call and share the image queue
     * from getRequestImgQueue.
     */
    public static ImageLoader getImageLoader(Activity ctx) {
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(ctx), mImageCache);
        }

        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean enabled) {
        this.gpsEnabled = enabled;
    }

    public boolean getGpsEnabled() {
        return this.gpsEnabled;
    }

    /**
     * Stores two flags: whether the logout menu button is shown and whether it belongs to the home
     * activity. Both are read back by the getters below and default to false.
     */
    public void setButtonLogout(Context context, boolean enabled, boolean isHomeActivity) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", isHomeActivity).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * init() always turns this on, so after startup the stored value is true until a caller
     * changes it.
     */
    public void enableBluetoothNotification(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean layout) {
        isLayoutFixedMenu = layout;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean layout) {
        isLayoutTab = layout;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean layout) {
        isLayoutTabSlide = layout;
    }

    /************ END APPLICATION AREA ************/


    /************ START PREFERENCES AREA ************/

    public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        if (gcm_sender == null && app_key == null && app_secret == null) {
            editor.remove("urbanairship").commit();
            return;
        }

        JSONObject infos = new JSONObject();

        try {
            infos.put("gcm_sender", gcm_sender);
            infos.put("app_key", app_key);
            infos.put("app_secret", app_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * Returns an empty object when nothing is stored, because the default is "{}", and returns
     * null if the stored text fails to parse.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        JSONObject result = null;

        try {
            result = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same rule as the method above: both arguments null removes the "parse" key, and null fields
     * are left out of the saved JSON.
     */
    public static void setParseInfo(Context context, String application_id, String client_key) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        if (application_id == null && client_key == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject infos = new JSONObject();

            try {
                infos.put("application_id", application_id);
                infos.put("client_key", client_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            editor.putString("parse", infos.toString()).commit();
        }
    }

    /**
     * Unlike getUrbanairshipInfo, this never returns null: a parse failure leaves the initial
     * empty object.
     */
    public JSONObject getParseInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        JSONObject result = new JSONObject();

        try {
            result = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Records the current time in epoch milliseconds; getTimeoutAuthentication returns -1 when
     * nothing has been recorded.
     */
    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Returns true only on the first call ever, then stores false. For example, the first launch
     * returns true and writes the flag, and every later call returns false.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        boolean status = settings.getBoolean("first_start", true);

        if (status) {
            settings.edit().putBoolean("first_start", false).commit();
        }

        return status;
    }

    public static void setSymeVioId(Context context, String id) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("appsbuilderid", id).commit();
    }

    public static String getSymeVioId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        // Returns the empty string when no id has been stored.
        return settings.getString("appsbuilderid", "");
    }

    public void setAppId(Activity context, int id) {
        APP_ID = id;
    }

    /**
     * A null or empty value falls back to R.string.baseurl. The chosen URL is kept in the field
     * and also saved under "server", which getServer reads back in demo mode.
     */
    public void setServer(Activity context, String server) {
        if (server == null || TextUtils.isEmpty(server)) {
            this.server = context.getString(R.string.baseurl);
        } else  {
            this.server = server;
        }

        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("server", this.server).commit();
    }

    /**
     * In release mode the field is always reset to the base URL resource, so a server set earlier
     * is ignored. In demo mode it returns the field, or when that is null the saved "server" value
     * with the base URL as default.
     */
    public String getServer() {
        if (!isDemoApp()) {
            server = getString(R.string.baseurl);
        } else if (server == null) {
            SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
            server = settings.getString("server", getString(R.string.baseurl));
        }

        return server;
    }

    /**
     * Parses R.string.app_id lazily, so it also works when init() has not stored the id, as in
     * demo mode. A non-numeric resource makes Integer.parseInt throw.
     */
    public static int getAppId(Context context) {
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }

        return APP_ID;
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        void onAsyncDownloadComplete(Utilities.FileRequestQueue result);
    }

    public interface OnAsyncDownloadCompleteListener {
        void onAsyncDownloadComplete(DownloadData result);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        void onAsyncDownloadComplete(JSONObject result);
    }

    /**
     * Saves the feed under the current time in milliseconds and returns that key for a later
     * getFeed. Two calls in the same millisecond would share a key, and the second would overwrite
     * the first.
     */
    public String setNextFeed(Activity context, JSONObject feeds) {
        String timestamp = String.valueOf(System.currentTimeMillis());

        try {
            context.getSharedPreferences(AB_SHARED_PREFERENCES, 0).edit().putString(timestamp, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timestamp;
    }

    /**
     * Reads the feed stored under a key from setNextFeed. If the key is missing the empty string
     * fails to parse, and the previous content of the feeds field is returned.
     */
    public JSONObject getFeed(Activity context, String timestamp) {
        String sFeeds = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0).getString(timestamp, "");
        context.getSharedPreferences(AB_SHARED_PREFERENCES, 0).edit().remove(timestamp).commit(); // each timestamp key is consumed once read

        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return feeds;
    }

    /**
     * A null argument is ignored, so neither the cache nor the stored copy is cleared.
     */
    public static void setJsonApp(Context ctx, JSONObject json) {
        if (json != null) {
            jsonApp = json;
            SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", json.toString()).commit();
        }
    }

    /**
     * On the first call the config is taken from the "json" preference, or from the cached file
     * when that is empty, and then parsed. If parsing fails the cache stays null and null is
     * returned. A successful parse is written back to preferences (when the app id is non-zero),
     * so later cold starts read it from there.
     */
    public static JSONObject getJsonApp(Context ctx) {
        if (jsonApp == null) {
            SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
            String sInfos = settings.getString("json", "");

            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(ctx);
            }

            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (SymeVioApplication.getAppId(ctx) != 0) {
                setJsonApp(ctx, jsonApp);
            }
        }

        return jsonApp;
    }

    public void setFacebookPreferences(boolean facebookAuthentication) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("facebookAuth", facebookAuthentication).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean value) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("mailing_list", value).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("mailing_list", false);
    }

    /************ END PREFERENCES AREA ************/


    /************ START MEDIA AREA ************/

    public FFmpegMediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new FFmpegMediaPlayer();
        }

        return player;
    }

    /************ END MEDIA AREA ************/


    /************ START APPLICATION JOBS ************/

    public interface OnJobCompleteListener {
        void callback(ABResult result);
    }

    public interface OnABAuthListener {
        void onAuthListener(ABResult result);
    }

    public interface OnSuccessListener {
        void callback(boolean success);
    }

    /**
     * SUCCESS only when the JSON is non-null and its "categories" array has at least one element.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject json) {
        ABResult result = ABResult.FAILED;

        if (json != null && json.has("categories") && json.optJSONArray("categories").length() > 0) {
            result = ABResult.SUCCESS;
        }

        return result;
    }

    public void logout(Activity activity, final OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(activity, callback);
    }

    /**
     * Auth applies only when data has pageoption.auth. Its "enable" flag defaults to true when the
     * object exists but has no flag. The NullPointerException catch covers a pageoption that is
     * not an object. The app auth check runs on the UI thread. With no auth, SUCCESS is delivered
     * at once on the calling thread.
     */
    public void checkAuthApp(Activity context, View child, JSONObject data, final OnABAuthListener callback, boolean isHome) {
        JSONObject auth = null;
        boolean enable = false;

        try {
            if (data != null && data.has("pageoption")) {
                auth = data.optJSONObject("pageoption").optJSONObject("auth");
            }

            if (auth != null) {
                enable = auth.optBoolean("enable", true);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (auth != null && enable) {
            prepareRunnableMainThread(context , new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(context, child, callback, isHome);
                }
            });
        } else {
            callback.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * With a null activity the runnable is dropped, so any callback it would fire never runs.
     */
    public static void prepareRunnableMainThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * The logout button is turned off only when pageoption exists and has no "auth" entry. A
     * config without pageoption leaves the stored setting unchanged.
     */
    public void checkForAuth(Activity context) {
        JSONObject json = SymeVioApplication.getJsonApp(context);

        try {
            JSONObject pageoption = json.optJSONObject("pageoption");

            if (pageoption != null && !pageoption.has("auth")) {
                setButtonLogout(context, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The prompt appears only when the mailing list is enabled and not yet registered; otherwise
     * SUCCESS is returned at once. Both answers mark the list as registered, so the prompt is
     * shown at most once. With an accepted address, the callback waits until the user taps OK on
     * the thank-you bar.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        final JSONObject mailing_list = Utilities.getMailingListEnabled(activity);

        if (mailing_list != null && mailing_list.optBoolean("enable", false) && !getMailingListRegistered()) {
            final String mailingListMessageThanks = mailing_list.optString("message_thx", "");

            final String mailingListMessage = mailing_list.optString("message", "");
            final Runnable yesClick = new Runnable() {
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    EditText emailView = (EditText) activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();

                    // EmailValidator rejects a malformed address; an empty string is caught first
                    // by the isEmpty check.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(activity, false);

                    // On an invalid address the callback is not fired, so the dialog stays open
                    // for another try.
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            public void onMessageClick() {
                            }
                        });
                    } else {
                        // The flag is saved before the request is sent, and the request passes a
                        // null listener, so a failed send does not bring the prompt back.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);

                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };

            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            prepareRunnableMainThread(activity, new Runnable() {
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.email);
                    messageView.setText(mailingListMessage);

                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    // yesClick and noClick are handed to the dialog helper, which runs one of them
                    // when the user answers.
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });
        } else {
            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Fetches the promo message for this app id. An empty message, or any exception while handling
     * the response, reports SUCCESS at once so the startup chain goes on. Otherwise an HTML popup
     * is added to the activity's content root, and the callback waits for its OK button.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);
        SymeVioApplication app = (SymeVioApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), SymeVioApplication.getAppId(activity));

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            public void onAsyncDownloadComplete(DownloadData result) {
                try {
                    String content = new JSONObject(result._result).optString("message");

                    if (TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    } else {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Posting to the container runs the view work on the UI thread, since the
                        // download callback may arrive on another thread.
                        container.post(new Runnable() {
                            public void run() {
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                mWebView.getSettings().setJavaScriptEnabled(true);
                                mWebView.setWebChromeClient(new WebChromeClient());
                                mWebView.setWebViewClient(new WebViewClient());

                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // The server URL is used as base so relative links in the HTML
                                // resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /* START POWER TOOLS */

    public void addContentToTree(Activity context, ArrayList<Integer> path, JSONArray child) {
        if (path != null && path.size() != 0) {
            try {
                JSONArray categories = getJsonApp(context).getJSONArray("categories");
                int i = 0;

                for (i=0; i < path.size()-1; i++) {
                    categories = categories.getJSONObject(path.get(i).intValue()).getJSONArray("child");
                }

                categories.getJSONObject(path.get(i)).put("child", child);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same index walk as addContentToTree, but read-only. A null or empty path returns the whole
     * config root. [1, 3] returns categories[1].child[3]. A bad index or a missing "child" array
     * returns null.
     */
    public static JSONObject getABCategory(Activity context, ArrayList<Integer> path) {
        JSONObject category = getJsonApp(context);

        if (path != null && path.size() != 0) {
            try {
                JSONArray categories = category.getJSONArray("categories");
                int i = 0;

                for (i=0; i < path.size()-1; i++) {
                    categories = categories.getJSONObject(path.get(i).intValue()).getJSONArray("child");
                }

                category = categories.getJSONObject(path.get(i).intValue());
            } catch (NullPointerException e) {
                e.printStackTrace();
                category = null;
            } catch (JSONException e) {
                e.printStackTrace();
                category = null;
            }
        }

        return category;
    }

    /* END POWER TOOLS */

    /* START FACEBOOK */

    public void facebookLoginClicked(Activity currContext, String facebookId, Bundle savedInstanceState, OnABAuthListener mAuthCallback) {
        activity = currContext;
        authCallback = mAuthCallback;
        Session session = null;

        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(currContext, null, this, savedInstanceState);
            }

            if (session == null) {
                session = new Session.Builder(currContext).setApplicationId(facebookId).build();
            }

            Session.setActiveSession(session);

            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(currContext).setCallback(this));
            }
        }

        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            // open new facebook session
            if (Utilities.isNetworkAvailable(currContext)) {
                // A session that is neither opened nor closed is reopened in place. A closed one
                // goes through openActiveSession with the login UI allowed.
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(currContext).setCallback(this));
                } else {
                    Session.openActiveSession(currContext, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                SymeVioApplication app = (SymeVioApplication) currContext.getApplication();
                app.getAbMessageBar(currContext, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    /**
     * Session status callback: each state change, whatever its state or exception, is passed to
     * facebookView.
     */
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * On an open session the Facebook preference is saved and the access token is sent to the
     * server on a background thread, where the returned "user_profile" is stored. Failures in that
     * step are ignored. The auth listener gets SUCCESS at once without waiting for the server. A
     * non-open session does nothing.
     */
    private void facebookView(Session session) {
        if (session.isOpened()) {
            // save facebook preferences
            setFacebookPreferences(true);

            new Thread(new Runnable() {
                public void run() {
                    final SymeVioApplication app = (SymeVioApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), SymeVioApplication.getAppId(activity));
                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
                        public void onAsyncDownloadComplete(DownloadData result) {
                            String sResponse = result._result;

                            try {
                                JSONObject jResponse = new JSONObject(sResponse);
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            } catch (Exception e) {}
                        }
                    }, false);
                }
            }).start();

            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
        }
    }

    /**
     * Clears the token and the Facebook preference only when the active session is not already
     * closed.
     */
    public void onClickLogout(Activity currContext) {
        SymeVioApplication app = (SymeVioApplication) currContext.getApplication();
        Session session = Session.getActiveSession();

        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /* END FACEBOOK */

    public void beacons(final Activity context, final OnJobCompleteListener callback) {
        if (!hasBeacons(context)) {
            callback.callback(ABResult.SUCCESS);
        } else {
            JSONObject json = getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");

            if (ibeacons != null && ibeacons.length() > 0) {
                List<Integer> ids = new ArrayList<Integer>();
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();

                dbHelper.disableAllBeacons();
                // Ids are collected before the loop so each config entry can be matched against
                // the rows that existed before this sync.
                Cursor cursor = dbHelper.getAllBeacons();

                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                cursor.close();

                for (int x=0; x<ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);

                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }

                dbHelper.close();

                Utilities.verifyBluetooth(context, new OnSuccessListener() {
                    public void callback(boolean success) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    /************ END APPLICATION JOBS ************/

    /* PROFILING */

    public void setUserProfile(Context context, String userJson) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("user_profile", userJson).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getString("user_profile", "");
    }

    /**
     * True only when the stored text is longer than three characters: an empty value (length 0) or
     * "{}" (length 2) gives false.
     */
    public boolean enabledUserProfile(Context context) {
        String raw = getUserProfile(context);

        return raw.length() > 3;
    }

    /* PROFILING */

    /************ START DOWNLOAD DATA AREA ************/
    static final class DownloadData {
        public Bundle _args = null;
        public String _result = null;
    }

    /************ END DOWNLOAD DATA AREA ************/
}
