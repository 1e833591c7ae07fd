/*
 * Runs a self-repeating alarm: each time the broadcast arrives, it queues work on
 * HeartBeatJobService and schedules the next alarm five minutes later. setAlarm with force fires
 * at once. cancelAlarm and setAlarm build the same PendingIntent, so a cancel matches the pending
 * alarm.
 */
package com.symevio.SymeVio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class WakeUpReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// The actual work is handed over to a job service
		HeartBeatJobService.enqueueWork(context, intent);

		// The alarms set below are one-shot, so rescheduling here keeps the chain going.
		setAlarm(context, false);
	}
	
	public static void cancelAlarm(Context ctx) {
		AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(getPendingIntent(ctx));
	}
	
	public static void setAlarm(Context ctx, boolean force) {
		// Cancelling first makes a repeated call replace the pending alarm instead of adding
		// another.
		cancelAlarm(ctx);
		AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		long delay = 300000; // 5 mins
		long when = System.currentTimeMillis();
		// With force, the trigger time is now, so it fires at once; otherwise it is now plus
		// 300000 ms.
		if (!force) 
			when += delay;
		
		PendingIntent pendingIntent = getPendingIntent(ctx);
		int SDK_INT = Build.VERSION.SDK_INT;
		// KitKat and later may batch set() alarms, so setExact is used; from M setExactAndAllowWhileIdle
		// also fires during Doze.
		if (SDK_INT < Build.VERSION_CODES.KITKAT) {
        	alarm.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
	        alarm.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
        	alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
	    }
	}
	
	/**
	 * The action is part of the intent's identity, so cancel only matches alarms built with it.
	 */
	public static final String CUSTOM_INTENT = "com.symevio.SymeVio.intent.action.WakeUpReceiver";

	
    private static PendingIntent getPendingIntent(Context ctx) {
     Intent alarmIntent = new Intent(ctx, WakeUpReceiver.class);
     alarmIntent.setAction(CUSTOM_INTENT);
    
     // Request code 0 and the same intent give the same identity every call. FLAG_CANCEL_CURRENT
     // drops any existing one before creating the new one.
     return PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    
}
