/*
 * Owns at most one MediaPlayer, for the current track. play always discards the previous player
 * before creating the next one. Every exit path (stop, error, destroy or a failed load) goes
 * through releasePlayer, which clears prepared. The getters and controls check prepared first, so
 * calls made before preparation finishes or after a stop do nothing and return 0 or false. The
 * Listener hears each transition: ready and then started after preparation, paused, started again
 * on resume, ended at completion, and stopped on release or failure.
 */
package com.quadatec.futurehistory.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Plays a sight's audio track with a {@link MediaPlayer}. Started and bound by
 * AudioPlayerActivity, which drives it through {@link LocalBinder} and hears back through
 * {@link Listener}. Positions and durations are read in milliseconds; {@link #play} and
 * {@link #seekTo} take seconds (the audio controls' seek bar reports whole seconds).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface Listener {
        void onAudioEnded();

        void onPlaybackPaused();

        void onAudioReady();

        void onAudioStarted();

        void onAudioStopped();
    }

    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Nullable
    private MediaPlayer mediaPlayer;
    @Nullable
    private Listener listener;
    /**
     * True once the current track is prepared and until it is stopped or released.
     */
    private boolean prepared = false;
    /**
     * Where the prepared track starts, in milliseconds.
     */
    private int startPositionMillis = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays started until AudioPlayerActivity stops it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads the track at uri and starts it once prepared, at startSeconds.
     */
    public void play(Uri uri, int startSeconds) {
        releasePlayer();
        // Converted to milliseconds and applied in onPrepared; for example, a startSeconds of 90
        // seeks to 90000 ms, while 0 starts at the beginning without a seek.
        startPositionMillis = startSeconds * 1000;

        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Stored before setDataSource, so a failure below is released by releasePlayer and stop
        // can tell that a track was loading.
        mediaPlayer = player;

        try {
            player.setDataSource(getApplicationContext(), uri);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A URI that cannot be opened ends as a stop: the listener hears onAudioStopped and
            // never onAudioReady.
            releasePlayer();
            if (listener != null) {
                listener.onAudioStopped();
            }
        }
    }

    /**
     * Pauses a playing track and resumes a paused one.
     */
    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else if (isPaused()) {
            // isPaused guarantees a prepared, non-null player here; this branch also replays a
            // track that has played to its end.
            mediaPlayer.start();
            if (listener != null) {
                listener.onAudioStarted();
            }
        }
    }

    public void seekTo(int seconds) {
        if (prepared) {
            // Seconds become milliseconds, so 75 seeks to 75000; before preparation the request is
            // dropped, not queued.
            mediaPlayer.seekTo(seconds * 1000);
        }
    }

    /**
     * @return the playback position in milliseconds, 0 when nothing is loaded.
     */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * @return the track's length in milliseconds, 0 until it is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * @return true when a track is loaded but not playing.
     */
    public boolean isPaused() {
        return prepared && !mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPlaybackPaused();
            }
        }
    }

    public void stop() {
        // Captured before releasePlayer nulls the player, so onAudioStopped fires only when a
        // track was actually loaded.
        boolean hadTrack = mediaPlayer != null;
        releasePlayer();
        if (hadTrack && listener != null) {
            listener.onAudioStopped();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (startPositionMillis > 0) {
            // The seek happens before start, so playback begins at the requested point.
            player.seekTo(startPositionMillis);
        }
        if (listener != null) {
            listener.onAudioReady();
        }
        player.start();
        if (listener != null) {
            listener.onAudioStarted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The player is kept after completion, so prepared stays true, isPaused returns true and
        // togglePlayback replays the track.
        if (listener != null) {
            listener.onAudioEnded();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // The player is unusable after an error: drop it and report the stop.
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
