/*
 * Receives push messages, turns each into a system notification, and registers the device's
 * registration id with the app's server. onMessageReceived passes the bundle to onMessage, which
 * parses the "message" extra as JSON, records the push id through Utilities, and hands the text
 * and optional link to generateNotification. A push whose "open" field is "link" opens its url in
 * a viewer; any other push opens the intent from Utilities.getPushIntent.
 */
package com.symevio.SymeVio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;

import org.json.JSONObject;

public class PushGCMIntentService extends GcmListenerService {

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	@Override
	public void onMessageReceived(String from, Bundle bundle) {
	    super.onMessageReceived(from, bundle);
	    onMessage(this, bundle);
	}
	
	/**
	 * A missing or malformed message extra throws from the JSONObject constructor and is caught,
	 * so no receipt is recorded and no notification is shown.
	 */
	private void onMessage(Context context, Bundle extras) {
		String sPush = extras.getString("message");
		String pushId = extras.getString("pushid");
		
		try {
			JSONObject push = new JSONObject(sPush);
			
			Uri uri = null;
			
			String operation = push.optString("open");
			String message = push.optString("message");
			
			// The comparison ignores case, so "Link" or "LINK" also open the url.
			if(operation.equalsIgnoreCase("link")){
				String sUrl = push.optString("url");
				uri = Uri.parse(sUrl);
			}
			
			Utilities.setPushReceived(context, pushId);
			generateNotification(context, pushId, message, uri);
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void generateNotification(Context context, String pushId,
			String message, Uri uri) {
		// Masking to the low 28 bits keeps the value non-negative and varying per call, so each
		// PendingIntent gets its own request code instead of matching an earlier one.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		
		Intent intent;
		
		if(uri == null)
			intent = Utilities.getPushIntent(context, pushId, message);
		else
			intent = new Intent(Intent.ACTION_VIEW, uri);
		
	    PendingIntent pIntent = PendingIntent.getActivity(context, iUniqueId, intent, 0);
	    
	    String CHANNEL_ID = "ab_channel_01"; // The id of the channel.
		
	    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
	    		.setSmallIcon(R.drawable.ic_push_notification)
	            .setContentTitle(getString(R.string.app_name))
	            .setContentText(message)
	            .setAutoCancel(true)
	            .setSound(defaultSoundUri)
	            .setContentIntent(pIntent)
	            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
	    // Notification channels exist only from Android O. Creating a channel with an existing id
	    // on every push keeps that channel's current settings.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    CharSequence name = "Channel AB";
	        int importance = NotificationManager.IMPORTANCE_HIGH;
		    
	    	NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
	        notificationManager.createNotificationChannel(mChannel);
	    }
	    
	    // A fixed id means each new push replaces the previously shown notification.
	    notificationManager.notify(SymeVioApplication.AB_NOTIFICATION_PUSH, notificationBuilder.build());
	}

	/**
	 * Register app on SymeVio server, so we can send Push from SymeVio
	 * platform
	 * 
	 * @param registrationId
	 * @param onSuccessListener
	 */
	public static void registerOnSymeVioServer(Context context, String registrationId,
			final SymeVioApplication.OnSuccessListener onSuccessListener) {
		HashMap<String, String> data = new HashMap<String, String>();
		// The URL is built from string resources alone, so this static method needs only a Context
		// and works outside the application object.
		String url = context.getString(R.string.baseurl) + String.format(
				context.getString(R.string.push_register),
				context.getString(R.string.app_id));

		data.put("registrationid", registrationId);
		Utilities.getRemoteFile(context, url, data,
				new SymeVioApplication.OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(SymeVioApplication.DownloadData data) {
						String response = data._result;
						// The server signals success with the body "1", compared ignoring case.
						// Any other body, or a null one, counts as failure, and a null listener is
						// simply skipped.
						if (response != null
								&& response.equalsIgnoreCase("1")) {
							if (onSuccessListener != null)
								onSuccessListener.callback(true);
						} else {
							if (onSuccessListener != null)
								onSuccessListener.callback(false);
						}
					}
				}, true);
	}

}
