/*
 * Runs one Bluetooth LE scan per enqueued job and turns each iBeacon advertisement into a database
 * lookup. enqueueWork hands the intent to JobIntentService under a fixed job id. onHandleWork
 * starts an unfiltered scan, keeps the worker thread asleep for the scan window, then stops the
 * scan. Every scan result goes to handleResult, which decodes the beacon, estimates its distance,
 * asks DBBeaconsAdapter for a matching row, records the showing and posts a notification through
 * notify. Nothing is kept between results, so a beacon seen several times is looked up again each
 * time.
 */
package com.symevio.SymeVio;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

/**
 * Scans for iBeacons for a few seconds; a stored, enabled and due beacon seen within its distance
 * is marked shown (until its timeout passes) and notified, opening BeaconsDisplay.
 */
public class BeaconsJobService extends JobIntentService {

    /**
     * The same id is used for every enqueue of this service.
     */
    private static final int JOB_ID = 1001;
    private static final long SCAN_MILLIS = 10000;

    static public void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BeaconsJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, as on a device without Bluetooth, or with Bluetooth off, the job ends
        // without scanning.
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The scanner can still be null, for example when Bluetooth turns off in between.
        if (scanner == null) return;

        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handleResult(result);
            }
        };
        scanner.startScan(callback);
        // The job lasts as long as the scan
        try {
            Thread.sleep(SCAN_MILLIS);
        } catch (InterruptedException e) {
        }
        // The scan is stopped with the same callback instance that started it; an interrupted
        // sleep only shortens the scan.
        scanner.stopScan(callback);
    }

    /**
     * Reads the iBeacon record (Apple's manufacturer data 0x02 0x15, uuid, major, minor, tx power)
     * of one scan result and notifies when it matches a stored beacon.
     */
    void handleResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] d = record == null ? null : record.getManufacturerSpecificData(0x004C);
        // At least 23 bytes are needed: two prefix bytes, 16 of uuid, 2 of major, 2 of minor and 1
        // of tx power, at indexes 0 to 22.
        if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) return;

        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            // Dashes go before bytes 6, 8, 10 and 12, giving the 8-4-4-4-12 lowercase hex groups
            // of a uuid.
            if (i == 6 || i == 8 || i == 10 || i == 12) uuid.append('-');
            uuid.append(String.format("%02x", d[i] & 0xff));
        }
        // Major and minor are big-endian unsigned 16-bit values: bytes 0x01 0x02 give 258.
        int major = ((d[18] & 0xff) << 8) | (d[19] & 0xff);
        int minor = ((d[20] & 0xff) << 8) | (d[21] & 0xff);
        // d[22] is read as a signed byte, so a tx power of -59 stays negative; rssi -60 over -59
        // gives a ratio of about 1.017, which takes the second formula, while a ratio of 0.5 gives
        // 0.5^10, about 0.001.
        double ratio = result.getRssi() * 1.0 / d[22];
        double distance = ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;

        Context context = getApplicationContext();
        DBBeaconsAdapter db = new DBBeaconsAdapter(context);
        db.open();
        Cursor c = db.getBeaconAvailable(uuid.toString(), major, minor);
        // Only the first matching row is used, and only when its enabled column is 1.
        if (c.moveToFirst() && c.getInt(c.getColumnIndex(DBBeaconsAdapter.KEY_ENABLED)) == 1) {
            String maxDistance = c.getString(c.getColumnIndex(DBBeaconsAdapter.KEY_DISTANCE));
            // An empty distance means no limit; otherwise the estimate must not exceed the stored
            // value, parsed as a double.
            if (TextUtils.isEmpty(maxDistance) || distance <= Double.parseDouble(maxDistance)) {
                int id = c.getInt(c.getColumnIndex(DBBeaconsAdapter.KEY_ID));
                // The showing is recorded with the row's timeout before the notification goes out.
                db.setBeaconShowed(id, c.getInt(c.getColumnIndex(DBBeaconsAdapter.KEY_TIMEOUT)));
                notify(context, id, c.getString(c.getColumnIndex(DBBeaconsAdapter.KEY_MESSAGE)));
            }
        }
        // The cursor and database are closed here whether or not a notification went out.
        c.close();
        db.close();
    }

    private static void notify(Context context, int id, String message) {
        Intent intent = new Intent(context, BeaconsDisplay.class);
        intent.putExtra("ibeacon", id);
        // The beacon id is the request code, so each beacon keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Utilities.showNotification(context, 100 + id, message, pIntent);
    }
}
