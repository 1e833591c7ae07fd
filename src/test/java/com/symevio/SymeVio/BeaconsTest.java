package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Beacons and heartbeat: the start stores the configuration's beacons, the scan notifies, the notification
 * opens BeaconsDisplay; the heartbeat reports the position and, near a beacon, prepares the scan.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest extends AppTestBase {
	/**
	 * The proximity UUID that seen() writes into every advertisement and that the stored beacons
	 * in these tests carry.
	 */
	static final String UID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
	static final String WELCOME = "Welcome! Ask at the desk for today's special.";
	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The thread running the beacons job. It is set by startScan and joined by endScan, so each
	 * startScan needs a matching endScan.
	 */
	Thread scan;

	@Test
	public void theScanNotifiesANearBeaconAndTheNotificationShowsItsMessage() throws Exception {
		startHome();
		// An rssi of -59 equals the power at 1 m in the advertisement, so this beacon reads as
		// about 1 m away.
		startScan().onScanResult(1, seen(1, 1, -59));
		endScan();
		BeaconsDisplay display = open(notifications().get(0));
		assertNotNull(findText(display.getWindow().getDecorView(), WELCOME));
		findText(display.getWindow().getDecorView(), "OK").performClick();
		assertEquals(SymeVioMain.class.getName(), nextStarted(display).getComponent().getClassName());
	}

	/** Beacon 1 comes from an earlier configuration (updated at start), beacon 3 is gone from it (disabled). */
	@Test
	public void theStartUpdatesAndDisablesStoredBeaconsAndTheScanKeepsToDistanceAndTimeout() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		db.addBeacon(1, true, UID, 1, 1, 0, 0, "Old message", "", "3", 60);
		db.addBeacon(3, true, UID, 1, 3, 0, 0, "Gone", "", "3", 60);
		db.close();
		startHome();
		ScanCallback callback = startScan();
		callback.onScanResult(1, seen(1, 3, -59));
		callback.onScanResult(1, seen(1, 2, -80)); // about 9 m, beyond its 3
		assertEquals(0, notifications().size());
		callback.onScanResult(1, seen(1, 1, -59)); // about 1 m
		assertEquals(Arrays.asList(WELCOME), texts(notifications()));
		manager().cancelAll();
		callback.onScanResult(1, seen(1, 1, -59)); // its 60 minutes have not passed
		assertEquals(0, notifications().size());
		callback.onScanResult(1, seen(1, 2, -59));
		endScan();
		assertEquals(Arrays.asList("See our offer."), texts(notifications()));
		BeaconsDisplay display = open(notifications().get(0));
		SymeVioFragmentActivity page = Robolectric.buildActivity(SymeVioFragmentActivity.class, nextStarted(display)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost:8765/files/offer.html", shadowOf((WebView) page.findViewById(R.id.content)).getLastLoadedUrl());
	}

	@Test
	public void theHeartbeatReportsThePositionAndNearABeaconSetsTheScanAlarmOrNotifiesOnce() throws Exception {
		startHome();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location rome = new Location(LocationManager.GPS_PROVIDER);
		rome.setLatitude(41.9028);
		rome.setLongitude(12.4964);
		rome.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, rome);
		// a fresh process: the location helper is a static, made on its first call
		Field extra = SymeVioApplication.class.getDeclaredField("extra");
		extra.setAccessible(true);
		// Clearing the static makes the next heartbeat create the helper again, as a new process
		// would.
		extra.set(null, null);
		adapter.enable();
		heartbeat(); // the start's alarm; the last position is read in the background
		// The position is read in the background, so the test waits for the client instead of
		// asserting at once.
		waitFor(() -> SymeVioApplication.getGoogleServicesLocationClient(app) != null);
		// 290000 ms is just under five minutes, so the next heartbeat alarm must be set about five
		// minutes ahead.
		assertTrue(alarm(WakeUpReceiver.class).triggerAtTime > System.currentTimeMillis() + 290000);
		heartbeat(); // five minutes later; the job ends when its work has
		String line = SymeVioApplication.getSymeVioId(app) + " 41.9028 12.4964\n";
		// Each heartbeat appends one line. With Bluetooth on near a beacon, the scan alarm is set.
		assertTrue(reports(line) == 1 && alarm(BeaconWakeUpReceiver.class) != null);
		adapter.disable();
		// With Bluetooth off the heartbeat notifies instead of setting the scan alarm.
		heartbeat();
		assertTrue(reports(line) == 2 && notifications().size() == 1);
		manager().cancelAll();
		// This heartbeat still reports, but the notification is not posted a second time.
		heartbeat();
		assertEquals(3, reports(line));
		assertEquals(0, notifications().size());
	}

	/** The WakeUpReceiver alarm as the system delivers it: the receiver, then the job it queues. */
	void heartbeat() {
		// The intent the alarm would deliver is handed to the receiver first and then to the job,
		// in the order the system uses.
		Intent intent = shadowOf(alarm(WakeUpReceiver.class).operation).getSavedIntent();
		new WakeUpReceiver().onReceive(app, intent);
		Robolectric.buildService(HeartBeatJobService.class).create().get().onHandleWork(intent);
	}

	ScheduledAlarm alarm(Class<?> receiver) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
		return null;
	}

	int reports(String line) throws Exception {
		File file = new File(STORE, "coords.txt");
		String all = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		// The -1 limit keeps trailing empty parts, so a file ending with the line still counts it.
		// A missing file gives one part, so the count is 0.
		return all.split(line, -1).length - 1;
	}

	/** The beacons job on its own thread, as its alarm starts it; the test hands results to its scan. */
	ScanCallback startScan() throws Exception {
		adapter.enable();
		BeaconsJobService service = Robolectric.buildService(BeaconsJobService.class).create().get();
		// onHandleWork blocks for the job's wait, so it runs off the test thread, which stays free
		// to feed results.
		scan = new Thread(() -> service.onHandleWork(new Intent(app, BeaconWakeUpReceiver.class)));
		scan.start();
		// The test can only hand results over once the job has registered its scan callback.
		waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
	}

	/** Cuts the job's 10 s wait short; it then stops its scan. */
	void endScan() throws Exception {
		// Interrupting cuts the wait short. Joining makes sure the scan has stopped and its
		// notifications are posted before the asserts.
		scan.interrupt();
		scan.join();
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	/** An iBeacon advertisement: flags, Apple's data 02 15, uuid, major, minor, power at 1 m (-59). */
	ScanResult seen(int major, int minor, int rssi) {
		UUID uuid = UUID.fromString(UID);
		// 30 bytes: 3 for flags, then 26, the length of the rest (type, 2 company, 02 15, 16 uuid,
		// 2 major, 2 minor, 1 power).
		ByteBuffer adv = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15});
		adv.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		// The power at 1 m is fixed at -59; only the rssi passed in changes the distance.
		adv.putShort((short) major).putShort((short) minor).put((byte) -59);
		return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(adv.array()), rssi, 0);
	}

	NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	List<Notification> notifications() {
		return shadowOf(manager()).getAllNotifications();
	}

	static List<String> texts(List<Notification> notifications) {
		List<String> texts = new ArrayList<String>();
		// Each notification must carry EXTRA_TEXT, or toString throws.
		for (Notification n : notifications) texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	/** Taps the notification: the activity its intent starts. */
	static BeaconsDisplay open(Notification notification) {
		// The intent saved in contentIntent is what a tap would start.
		BeaconsDisplay display = Robolectric.buildActivity(BeaconsDisplay.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return display;
	}
}
