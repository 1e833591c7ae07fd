// Stand-in for FFmpegMediaPlayer (not served), handing on to android.media.MediaPlayer. Like
// FFmpegMediaPlayer it tolerates pause, stop, seek and queries before the media plays.
package wseemann.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class FFmpegMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    /**
     * Plays only what android.media.MediaPlayer can decode, not the wider set of formats and
     * protocols the real FFmpeg-based player handles.
     */
    private final MediaPlayer player = new MediaPlayer();
    /** True from onPrepared until reset, stop or an error. */
    private boolean prepared;
    private OnPreparedListener onPreparedListener;

    public FFmpegMediaPlayer() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                return false;
            }
        });
    }

    public void reset() {
        prepared = false;
        player.reset();
    }

    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        if (prepared) {
            prepared = false;
            player.stop();
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        }
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(FFmpegMediaPlayer.this, percent);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(FFmpegMediaPlayer.this);
            }
        });
    }
}
