/*
 * Runs a background check when work is enqueued. One thread scans the app's JSON for an enabled
 * beacon whose saved position Utilities.inArea accepts with 1.0 as its last argument, while
 * another posts to the stats coordinate URL. If a beacon qualifies, an alarm is set when Bluetooth
 * is available, otherwise a one-time notification is shown. onHandleWork blocks on a join and a
 * latch so the job ends only after both pieces finish.
 */
package com.symevio.SymeVio;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartBeatJobService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static public void enqueueWork(Context context, Intent work) {
        // Every enqueue uses the same fixed job ID, which JobIntentService expects for all work
        // sent to one service class.
        enqueueWork(context, HeartBeatJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        final Context context = getApplicationContext();
        // Counted down only from the download listener, so the await below returns once the report
        // callback has fired.
        final CountDownLatch reported = new CountDownLatch(1);

        // The work runs on plain threads, and onHandleWork waits for the area check and the
        // report's answer, so the job is done only when they are.
        Thread calculateDistance = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = SymeVioApplication.getJsonApp(context);
                Log.i("XXX","WakeUp "+context.getPackageName());
                if(json != null && json.has("beacons")){
                    JSONArray beacons = json.optJSONArray("beacons");
                    if(beacons.length() > 0){
                        Log.i("XXX","WakeUp "+context.getPackageName()+" successfully");
                        boolean inArea = false;
                        // The !inArea condition stops the scan at the first qualifying beacon, so
                        // the alarm or notification happens at most once per run.
                        for (int i = 0; i < beacons.length() && !inArea; i++) {
                            JSONObject beacon = beacons.optJSONObject(i);

                            boolean enabled = beacon.optBoolean("enabled", false);

                            // Missing coordinates default to 0, 0.
                            double saved_lat = beacon.optDouble("latitude", 0);
                            double saved_lng = beacon.optDouble("longitude",0);

                            if(enabled && Utilities.inArea(context, saved_lat, saved_lng, 1.0)){
                                Log.i("XXX", "inArea");
                                inArea = true;
                                if(Utilities.isBluetoothAvailable(context)){
                                    BeaconWakeUpReceiver.setAlarm(context);
                                }
                                else{
                                    SymeVioApplication app = (SymeVioApplication) context.getApplicationContext();
                                    // The notification is shown only while the app flag allows it,
                                    // and the flag is then switched off so later runs do not
                                    // repeat it.
                                    if(app.isEnabledBluetoothNotification(context)){
                                        Utilities.generateIbeaconsAreaNotification(context);
                                        app.enableBluetoothNotification(context, false);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
        calculateDistance.start();


        Thread report = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("XXX", "WakeUp onHandleIntent");
                String sUrl = context.getString(R.string.baseurl_stats) + context.getString(R.string.update_coords);
                Utilities.getRemoteFile(context, sUrl, null,
                        new SymeVioApplication.OnAsyncDownloadCompleteListener() {
                            @Override
                            public void onAsyncDownloadComplete(SymeVioApplication.DownloadData response) {
                                reported.countDown();
                            }
                        }, true);
            }
        });

        report.start();

        try {
            // The join waits for the area scan and the latch for the report callback; an interrupt
            // skips the remaining wait and goes straight to stopSelf.
            calculateDistance.join();
            reported.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        stopSelf();
    }
}
