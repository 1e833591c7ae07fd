package com.symevio.SymeVio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

/**
 * Small class to register from GCM server.
 */
public class PushService extends IntentService {

	/**
	 * The string names the service's worker thread.
	 */
	public PushService() {
		super("pushService");
	}

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";

	/**
	 * This is the entry point for this class.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("XXX", "new push Service");
		if (intent != null) {
			Bundle param = intent.getExtras();

			// this is only for googleCloud
			boolean gcm = param.getBoolean("gcm", false);
			if (gcm) {
				List<String> sendersIds = param.getStringArrayList("sendersIds");
				registerGoogleCloud(this, sendersIds);
			}
		}
	}

	/**
	 * Register on GoogleCloudServer
	 * 
	 * @param context
	 * @param sendersIds
	 *            If the app has his onw senders Id, adds here.
	 */
	private void registerGoogleCloud(final Context context, final List<String> sendersIds) {
		// Appends the default sender to the caller's list, so the list must be mutable. Repeated
		// calls add it again.
		sendersIds.add(PushGCMIntentService.GCM_SENDER_ID);
		getRegistrationId(context); // get the current RegistrationId

		// gcm.register blocks on the network, so it runs on a separate thread.
		new Thread(new Runnable() {

			public void run() {

				String regid;
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

					// We need to register on each senders Id, so we need
					// to make sure we got correct string[]
					String[] senders = new String[sendersIds.size()];
					senders = sendersIds.toArray(senders);

					regid = gcm.register(senders);
				} catch (IOException ex) {
					ex.printStackTrace();
					// No id: the stored one and the server's stay as they are.
					return;
				}

				Log.i("XXX", "now: registered=" + (regid != null));
				storeRegistrationId(context, regid);

				// send to SymeVio SERVER
				PushGCMIntentService.registerOnSymeVioServer(
						PushService.this, regid, new SymeVioApplication.OnSuccessListener() {

							@Override
							public void callback(boolean success) {
							}
						});
			}
		}).start();
	}

	/**
	 * Store {@code regId} in {@link SharedPreferences}
	 * 
	 * @param context
	 *            Store in SharedPreferences
	 * @param regId
	 *            Reg Id to store
	 */
	public static void storeRegistrationId(Context context, String regId) {
		// The stored "version" is the hash from getHashJson, not the package version code.
		final SharedPreferences prefs = getGCMPreferences(context);
		String md5CurrentVersion = Utilities.getHashJson(context
				.getApplicationContext());
		Log.i("XXX", "Saving regId on app version " + md5CurrentVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putString(PROPERTY_APP_VERSION, md5CurrentVersion);
		editor.commit();
	}

	/**
	 * 
	 * @param context
	 * @return Current RegistrationId or emptyString
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		Log.i("XXX", "registration_id present: " + !registrationId.isEmpty());
		// An empty id tells callers that registration is required.
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			// Check if app was updated; if so, it must clear the
			// registration ID
			// since the existing regID is not guaranteed to work with
			// the new
			// app version.
			String md5RegisteredVersion = prefs.getString(
					PROPERTY_APP_VERSION, "");
			String md5CurrentVersion = Utilities.getHashJson(context
					.getApplicationContext());

			// A stored id is discarded when the hash is unavailable or differs from the one saved
			// with it.
			if (md5CurrentVersion == null
					|| !md5RegisteredVersion.equals(md5CurrentVersion)) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	public static SharedPreferences getGCMPreferences(Context context) {
		// The preference file is named after SymeVioStartServices. Renaming that class orphans
		// the stored ids.
		return context.getSharedPreferences(SymeVioStartServices.class
				.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	@SuppressWarnings("unused")
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Not used, this is a simple service, no binding
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
