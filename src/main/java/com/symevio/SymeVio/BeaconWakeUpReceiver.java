/*
 * Schedules a one-shot wake-up alarm that broadcasts back to this receiver, and hands every
 * broadcast it receives to BeaconsJobService.enqueueWork. setAlarm targets the current time, so
 * the alarm fires as soon as the system delivers it.
 */
package com.symevio.SymeVio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BeaconWakeUpReceiver extends BroadcastReceiver {

    public static final String CUSTOM_INTENT = "com.symevio.SymeVio.intent.action.WakeUpReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        BeaconsJobService.enqueueWork(context, intent);
    }

    public static void setAlarm(Context ctx) {

        final AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        final long when = System.currentTimeMillis();

        final PendingIntent pendingIntent = getPendingIntent(ctx);
        final int SDK_INT = Build.VERSION.SDK_INT;

        // Picks the most exact alarm call the platform level offers; from M on,
        // setExactAndAllowWhileIdle also lets the alarm fire while the device is idle.
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarm.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M) {
           alarm.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        } else if (SDK_INT >= Build.VERSION_CODES.M) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pendingIntent);
        }
    }

    private static PendingIntent getPendingIntent(Context ctx) {
        Intent alarmIntent = new Intent(ctx, BeaconWakeUpReceiver.class);
        alarmIntent.setAction(BeaconWakeUpReceiver.CUSTOM_INTENT);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this intent and request
        // code 0, so an alarm scheduled with the old one no longer delivers.
        return PendingIntent.getBroadcast(ctx, 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
