/*
 * Plays the feed's audio items through the application's shared FFmpegMediaPlayer and shows them
 * in a small player screen. The parent feed fragment loads the items, and setData shows the first
 * one. onItemClick, the next and prev buttons and track completion all lead to preparePlayer,
 * which loads the item's stream and prepares it asynchronously. onPrepared then calls start, which
 * begins playback, posts a once-a-second runnable that moves the time labels and seek bar, and
 * posts an ongoing notification; pause stops the player, removes the runnable and cancels the
 * notification.
 */
package com.symevio.SymeVio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

public class SymeVioFragmentAudio extends SymeVioFragmentFeed implements FFmpegMediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

	private ImageView thumb, play, next, prev;
	private TextView title, desc, elapsedTime, missingTime;
	private SeekBar trackBar;
	/**
	 * The player comes from the application object in onActivityCreated, and every control method
	 * below relies on it having been set there.
	 */
	private FFmpegMediaPlayer player;

	private boolean running;
	private Handler mediaHandler = new Handler();
	/**
	 * This is rebuilt on each start(), and the field keeps the latest instance so that pause() and
	 * onDestroyView() can remove it.
	 */
	private Runnable updateTimeMedia;
	private static final int ONE_SECOND = 1000;

	/**
	 * These hold the fields of the item last passed to prepareItem; the URL feeds preparePlayer
	 * and the title feeds the notification.
	 */
	private String urlItemPlaying, titleItemPlaying, descItemPlaying, thumbItemPlaying;
	/**
	 * This is the index into items of the track last handed to the player, and next, prev and
	 * completion all step from it.
	 */
	private int trackNumber;
	private ImageView imageSpeaker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		feedType = "audio";

		view = super.onCreateView(inflater, container, savedInstanceState);

		thumb = (ImageView) view.findViewById(R.id.audio_thumb);
		title = (TextView) view.findViewById(R.id.audio_title);
		desc = (TextView) view.findViewById(R.id.audio_description);
		play = (ImageView) view.findViewById(R.id.audio_play);
		prev = (ImageView) view.findViewById(R.id.audio_prev);
		next = (ImageView) view.findViewById(R.id.audio_next);
		elapsedTime = (TextView) view.findViewById(R.id.elapsedTime);
		missingTime = (TextView) view.findViewById(R.id.missingTime);
		trackBar = (SeekBar) view.findViewById(R.id.track_bar);

		// Previous and next are shown only on tablets; elsewhere they keep whatever visibility the
		// layout gives them.
		if(Utilities.isTablet(getActivity())){
			prev.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);
		}

		trackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 

			// This holds the bar position the user last dragged to; the timer's setProgress calls
			// arrive with fromUser false and leave it alone.
			private int progress = 0;

			@Override 
			public void onProgressChanged(SeekBar seekBar, int myProgress, boolean fromUser) {
				if(fromUser) {
					progress = myProgress;
				}
			}

			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) { 
				if(progress != 0) {
					// Dividing before multiplying drops the remainder. For example, with a 245,000
					// ms track and the bar at 50, seek = 2,450 * 50 = 122,500 ms. The player's own
					// length is read, as getDuration() returns 0 while paused.
					int seek = player.getDuration() / 100;
					seek = seek * progress;
					player.seekTo(seek);
				}
			}
		});

		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When the player is not playing and the position equals the duration, the track
				// has ended, so play reloads the first item instead of resuming.
				if(player.isPlaying()) {
					pause();
				} else {
					if (player.getDuration() != player.getCurrentPosition()) {
						start();
					}else{
						onItemClick(null, null, 0, 0);
					}
				}
			}
		});

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cap is items.length(), one past the last item, and preparePlayer ignores
				// that index, so next on the last track only pauses and resets the player.
				onItemClick(null, null, trackNumber+1 > items.length() ? items.length() : trackNumber+1, 0);
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is clamped at 0, so prev on the first track reloads it from the start.
				onItemClick(null, null, trackNumber-1 < 0 ? 0 : trackNumber-1, 0);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SymeVioApplication app = (SymeVioApplication) getActivity().getApplication();
		// The player belongs to the application and can outlive this fragment, and reset clears
		// whatever an earlier screen left loaded in it.
		player = app.getMediaPlayer();

		if(player != null) {
			player.reset();
		}

	}

	@Override
	protected void setData() {
		super.setData();        

		// The first item is always shown, but it starts playing at once only when the app id from
		// resources is in the fixed list and there is at least one item. With no items,
		// prepareItem(0) hits a JSONException, which it catches and prints.
		view.post(new Runnable() {

			@Override
			public void run() {
				Utilities.showContentAnimation(getActivity(), view.findViewById(R.id.audio_infos), null);
				prepareItem(0);

				ArrayList<Integer> listApp = new ArrayList<Integer>();
				listApp.add(728095);
				listApp.add(968271);
				listApp.add(916641);
				listApp.add(766086);

				int appId = Integer.valueOf(getActivity().getResources().getString(R.string.app_id));

				if(listApp.contains(appId) && items.length() > 0){
					onItemClick(null, null, 0, 0);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Pausing and resetting first stops the previous track and clears its timer and
		// notification before the new one loads.
		pause();
		if(player != null) {
			player.reset();
		}

		preparePlayer(position);
	}

	private void preparePlayer(int position) {

		// A position at or past the end is ignored, which leaves the player reset and idle.
		if(position < items.length()) {
			try {
				trackNumber = position;
				prepareItem(position);
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(getActivity(), Uri.parse(urlItemPlaying));
				// Playback begins in onPrepared once asynchronous preparation finishes, not here;
				// a failure in these calls, such as a bad URL, is only printed.
				player.setOnPreparedListener(this);
				player.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void prepareItem (int position) {

		try {
			// All four keys must be present, because getString throws on a missing one. Fields
			// read before that key are already updated, but the labels and thumbnail keep their
			// old content.
			JSONObject item = items.getJSONObject(position);

			urlItemPlaying = item.getString("content");
			titleItemPlaying = item.getString("title");
			descItemPlaying = item.getString("description");
			thumbItemPlaying = item.getString("thumb");

			title.setText(titleItemPlaying);
			desc.setText(descItemPlaying);
			Utilities.setImageView(getActivity(), (NetworkImageView) thumb, thumbItemPlaying);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		ArrayList<Integer> listApp = new ArrayList<Integer>();
		listApp.add(728095);
		listApp.add(968271);
		listApp.add(916641);
		listApp.add(766086);

		int appId = Integer.valueOf(getActivity().getResources().getString(R.string.app_id));

		// Only for apps whose id is in the same fixed list does stopping the screen pause
		// playback; for the others it goes on in the background.
		if(listApp.contains(appId) && player.isPlaying()){
			pause();
		}
	}

	/** Playback may go on without the screen, but the time and bar updates stop with its views. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mediaHandler.removeCallbacks(updateTimeMedia);
	}

	@Override
	public void onPrepared(FFmpegMediaPlayer mp) {
		start();
	}

	@Override
	public void start() {
		
		player.start();
		running = true;
		// This is read right after player.start(), so getDuration sees a playing player and
		// returns the real length, which the runnable captures.
		final int trackDuration = getDuration();

		missingTime.setText(DateUtils.formatElapsedTime(null, getDuration() / ONE_SECOND));
		play.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));

		updateTimeMedia = new Runnable() {
			@Override
			public void run() {

				elapsedTime.setText(DateUtils.formatElapsedTime(null, getCurrentPosition() / ONE_SECOND));

				if(trackDuration != 0) {
					// For example, at 61,000 ms into a 244,000 ms track the bar shows 25.
					// Multiplying before dividing keeps that precision, but for positions past
					// 21,474,836 ms the product exceeds int range.
					trackBar.setProgress((getCurrentPosition()* 100) / trackDuration);
				}

				// The runnable reposts itself every second until pause() or onDestroyView() removes it.
				mediaHandler.postDelayed(this, ONE_SECOND);
			}
		};

		mediaHandler.removeCallbacks(updateTimeMedia);
		mediaHandler.postDelayed(updateTimeMedia, ONE_SECOND);

		player.setOnBufferingUpdateListener(new FFmpegMediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
				// The buffered percent fills the bar's secondary progress, on the same 0-100 scale
				// as playback.
				trackBar.setSecondaryProgress(percent);
			}
		});

		player.setOnCompletionListener(new FFmpegMediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(FFmpegMediaPlayer mp) {

				// This test holds for any loaded track, so completion always moves to the next
				// index; after the last track that index equals items.length(), and preparePlayer
				// loads nothing.
				if(items.length() > trackNumber) {
					onItemClick(null, null, trackNumber+1, 0);
				}
			}
		});

		// This runs on every start, resumes included, and notify with the same id replaces the
		// earlier notification.
		createAudioNotification();
	}

	@Override
	public void pause() {

		// The player pauses before the try block. The UI, timer and notification steps inside it
		// can throw once the fragment is detached, and that failure is only printed.
		player.pause();

		try {
			running = false;
			play.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));

			if(updateTimeMedia != null) {
				mediaHandler.removeCallbacks(updateTimeMedia);
			}

			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(SymeVioApplication.AB_NOTIFICATION_AUDIO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This posts the audio notification, whose tap opens SymeVioAudioService to stop playback.
	 * pause() and that activity cancel the same id.
	 */
	public void createAudioNotification() {

		Intent intent = new Intent(getActivity(), SymeVioAudioService.class);
		PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);

		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder audioNotification = new NotificationCompat.Builder(getActivity());

		Bitmap largeIcon= BitmapFactory.decodeResource( getResources(),R.drawable.icon);
		audioNotification.setContentTitle(titleItemPlaying)
		.setContentIntent(pIntent)
		.setSmallIcon(R.drawable.icon)
		.setLargeIcon(largeIcon)
		.setProgress(100, 1, true);

		Notification notification = audioNotification.build();
		// These flags keep the notification from being cleared by the user, so it goes away only
		// through the cancel calls.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(SymeVioApplication.AB_NOTIFICATION_AUDIO, notification);
	}

	/**
	 * This invisible activity stops the shared player, clears the audio notification and closes itself
	 * at once.
	 */
	public static class SymeVioAudioService extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			SymeVioApplication app = (SymeVioApplication) getApplication();
			// This stops the shared player directly; the fragment's timer and play icon are not
			// updated from here.
			app.getMediaPlayer().stop();
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SymeVioApplication.AB_NOTIFICATION_AUDIO);
			finish();
		}
	}

	@Override
	public int getAudioSessionId() {
		// These MediaController answers are fixed: no audio session id, no buffer percentage, and
		// pausing and seeking both ways are always allowed.
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// This reports 0 while paused; the progress math above reads it once playback has started.
		return player.isPlaying() ? player.getDuration() : 0;
	}
	
	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public void seekTo(int pos) {
		player.seekTo(pos);	
	}
}
