package com.symevio.SymeVio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Starts the background parts, on boot too: the WakeUpReceiver alarm and the push registration.
 * PushService keeps its preferences under this class's simple name.
 */
public class SymeVioStartServices extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startServices(context);
	}

	/**
	 * Runs from the boot broadcast and from the launcher once the configuration is stored. The
	 * alarm is set first, then push registration starts.
	 */
	public static void startServices(Context context) {
		WakeUpReceiver.setAlarm(context, true);
		Intent push = new Intent(context, PushService.class);
		// The service is told to register for push.
		push.putExtra("gcm", true);
		// PushService adds its own sender id to this list
		push.putStringArrayListExtra("sendersIds", new ArrayList<String>());
		context.startService(push);
	}
}
