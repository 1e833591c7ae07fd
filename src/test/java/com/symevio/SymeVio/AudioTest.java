/*
 * Exercises the podcast screen's playback through the application's FFmpegMediaPlayer, with tracks
 * registered on Robolectric's ShadowMediaPlayer as 5000 ms media with a 10 ms preparation delay.
 * openPodcast registers the playable tracks, opens the screen, waits for its feed and keeps the
 * player. tap clicks a control and then advances the main looper's clock, so timed updates, track
 * ends and notifications happen during the test. The tests cover play, next and previous, pause
 * and seek, moving on at a track's end, the notification's tap, and a track that cannot play.
 */
package com.symevio.SymeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import wseemann.media.FFmpegMediaPlayer;

/** Native graphics: the notification's large icon decodes as on a device (null, not a throw). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest extends AppTestBase {

	/**
	 * Both fields are set by openPodcast, which each test calls first.
	 */
	private SymeVioFragmentActivity screen;
	private FFmpegMediaPlayer player;

	private void openPodcast(String... playable) throws Exception {
		for (String track : playable) {
			// Tracks left out get no media info, as track2 in the last test, and so cannot play.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse("http://localhost:8765/files/" + track + ".mp3")), new ShadowMediaPlayer.MediaInfo(5000, 10));
		}
		screen = open(startHome(), "Podcast");
		FeedTest.loaded(screen);
		player = ((SymeVioApplication) screen.getApplication()).getMediaPlayer();
	}

	private void tap(int id, long ms) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private boolean shows(String text) {
		return findText(screen.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void playsTheFirstTrackAndMovesToTheNext() throws Exception {
		// Registered under https before opening, so the third episode has media at that address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("https://localhost:8765/files/track3.mp3")), new ShadowMediaPlayer.MediaInfo(5000, 10));
		openPodcast("track1", "track2");
		assertTrue(shows("Episode 1: Hello") && shows("Who we are and what we do."));
		// 1100 ms covers the 10 ms preparation and crosses one second, so the elapsed time reads
		// "00:01".
		tap(R.id.audio_play, 1100);
		assertTrue(player.isPlaying() && shows("00:01"));
		tap(R.id.audio_next, 100);
		assertTrue(shows("Episode 2: Coffee") && player.isPlaying());
		// an https address plays as it is
		tap(R.id.audio_next, 100);
		assertTrue(shows("Episode 3: Shops") && player.isPlaying());
	}

	@Test
	public void pauseTheEndOfATrackAndTheNotificationsTap() throws Exception {
		openPodcast("track1", "track2");
		NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		tap(R.id.audio_play, 100);
		assertEquals("Episode 1: Hello", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		tap(R.id.audio_play, 100);
		assertFalse(player.isPlaying());
		// Pausing must also remove the playing notification.
		assertNull(shadowOf(manager).getNotification(0));
		// the bar dragged to its middle while paused: half of the 5 s track
		SeekBar bar = (SeekBar) screen.findViewById(R.id.track_bar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		// The seek applies when tracking stops, and idling lets it land before the position is
		// read.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2500, player.getCurrentPosition());
		// From 2500 ms, 5000 ms more runs past the track's 5000 ms end, so playback moves on to
		// episode 2 by itself.
		tap(R.id.audio_play, 5000);
		assertTrue(shows("Episode 2: Coffee") && player.isPlaying());
		Notification playing = shadowOf(manager).getNotification(0);
		// Starting the service class from the notification's saved intent must stop the player and
		// clear every notification.
		Robolectric.buildActivity(SymeVioFragmentAudio.SymeVioAudioService.class, shadowOf(playing.contentIntent).getSavedIntent()).setup();
		assertFalse(player.isPlaying());
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void anUnplayableTrackLeavesTheControlsWorking() throws Exception {
		openPodcast("track1");
		// Episode 2's title shows, but its track has no media info, so the player stays stopped.
		tap(R.id.audio_next, 100);
		assertTrue(shows("Episode 2: Coffee"));
		assertFalse(player.isPlaying());
		// After two presses of previous, episode 1 must show and play again, so the failed track
		// left the controls usable.
		tap(R.id.audio_prev, 100);
		tap(R.id.audio_prev, 100);
		assertTrue(shows("Episode 1: Hello") && player.isPlaying());
	}
}
