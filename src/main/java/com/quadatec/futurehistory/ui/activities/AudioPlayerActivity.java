package com.quadatec.futurehistory.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.audio.AudioService;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.ui.views.AudioControlsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * {@link AudioPlayerActivity} adds capability to handle playing audio through
 * {@link AudioService}. This class depends on its host Activity to provide the
 * {@link FloatingActionButton}s and {@link FrameLayout} used by this class' methods.
 */
public abstract class AudioPlayerActivity extends BroadcastActivity implements AudioService.Listener {
  @Nullable
  private FloatingActionButton audioFab;

  @Nullable
  private FloatingActionButton playAudioFab;
  private AudioControlsView audioPlayerView;
  private boolean bound = false;
  /**
   * Set when playAudio had to bind first; the connection then shows the player and starts the audio.
   */
  private boolean playWhenBound = false;
  private Handler handler = new Handler();
  private FrameLayout audioPlayerContainer;
  /**
   * Reposts itself every 30 ms, about 33 updates per second, until stopTicker removes it.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public void run() {
      updateProgress();
      handler.postDelayed(this, 30);
    }
  };
  /**
   * Kept as one instance so removeCallbacks matches the Runnable that postDelayed queued.
   */
  private Runnable hidePlayerTask = this::hidePlayer;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cast requires the service to return its LocalBinder, which holds only for a
      // same-process binding.
      AudioService.LocalBinder audioBinder = (AudioService.LocalBinder) binder;
      audioService = audioBinder.getService();
      audioService.setListener(AudioPlayerActivity.this);
      // bound turns true only here, once the connection completes, not when bindService is called.
      bound = true;

      refreshFab();
      updateFabVisibility();
      notifySightDetail();

      // Reconnecting to a service that is already playing keeps the screen awake again.
      if (isAudioActive()) {
        keepScreenOn();
      }

      if (playWhenBound) {
        playWhenBound = false;
        playAudio();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Clearing the reference makes isAudioActive return false until the next connection.
      audioService = null;
      bound = false;

      allowScreenSleep();
    }
  };

  @Nullable
  private AudioService audioService;

  private void setupPlayerListener() {
    AudioControlsView.AudioControlsListener listeners = new AudioControlsView
        .AudioControlsListener() {
      @Override
      public void onPlayPauseClick() {
        audioService.togglePlayback();
        updatePlayState();
        // Each interaction restarts the 5-second hide timer.
        scheduleHidePlayer();
      }

      @Override
      public void onCloseClick() {
        stopAudio();
      }

      @Override
      public void onSeek(int seconds) {
        audioService.seekTo(seconds);
        scheduleHidePlayer();
      }
    };

    audioPlayerView = new AudioControlsView(this, listeners);
  }

  /**
   * Disables requirement for the device to stay awake. This allows the device to go to sleep
   * normally. Invoked when an audio ends or when the service is unbound.
   */
  private void allowScreenSleep() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Keeps the device awake while audio plays.
   */
  private void keepScreenOn() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Converts the current position from milliseconds to whole seconds, e.g. 12750 gives 12.
   */
  private int getPositionSeconds() {
    return audioService.getPosition() / 1000;
  }

  private void hideFab() {
    if (audioFab == null) {
      return;
    }

    audioFab.hide();
    audioFab.clearAnimation();
  }

  private void syncDuration() {
    audioPlayerView.setDurationTime(audioService.getDuration());
  }

  private void bindAudioViews() {
    audioPlayerContainer = findViewById(R.id.audio_player_container);

    if (audioPlayerContainer == null) {
      // Fails at startup rather than on the first player call.
      throw new RuntimeException("This Activity's layout must contain an audio player container.");
    }

    // Both FABs are optional. A null FAB makes the show and hide helpers no-ops.
    audioFab = findViewById(R.id.audio_fab);

    if (audioFab != null) {
      audioFab.setOnClickListener(view -> togglePlayer());
    }

    playAudioFab = findViewById(R.id.play_audio_fab);

    if (playAudioFab != null) {
      playAudioFab.setOnClickListener(view -> playAudio());
    }
  }

  private boolean isAudioPaused() {
    // True only when a service is bound and reports itself paused.
    return audioService != null && audioService.isPaused();
  }

  private void pauseAudio() {
    if (audioService != null) {
      audioService.pause();
    }
  }

  /**
   * Schedules the task to hide the player after 5 seconds.
   */
  private void scheduleHidePlayer() {
    // Removes the pending hide first, so at most one is queued.
    audioPlayerView.removeCallbacks(hidePlayerTask);
    audioPlayerView.postDelayed(hidePlayerTask, 5000);
  }

  private void showFabPulse() {
    // Navigation screens pause the audio instead of showing the pulsing FAB.
    if (this instanceof NavigationActivity) {
      pauseAudio();
    } else {
      if (audioFab == null) {
        return;
      }

      audioFab.show();

      Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
      audioFab.startAnimation(pulse);
    }
  }

  /**
   * Starts audio for the active {@link Sight}.
   */
  private void startAudio() {
    int positionSeconds = getPositionSeconds();
    String language = getSightsManager().languageFor(getAudioSource());
    audioService.play(getAudioSource().getAudioUri(language, this), positionSeconds);
  }

  private void startAudioService() {
    Intent intent = new Intent(this, AudioService.class);
    startService(intent);
  }

  private void tickProgress() {
    progressTicker.run();
  }

  private void stopAudioService() {
    Intent intent = new Intent(this, AudioService.class);
    stopService(intent);
  }

  private void stopTicker() {
    handler.removeCallbacks(progressTicker);
  }

  private void unbindAudioService() {
    // Guarded because unbinding a connection that is not bound throws IllegalArgumentException.
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  private void refreshFab() {
    if (isAudioActive()) {
      showFabPulse();
    } else {
      hideFab();
    }
  }

  private void notifySightDetail() {
    if (this instanceof SightDetailActivity) {
      ((SightDetailActivity) this).setAudioActivated(isAudioActive());
    }
  }

  private void updatePlayState() {
    if (isAudioActive()) {
      audioPlayerView.showPauseIcon();
    } else {
      audioPlayerView.showPlayIcon();
    }
  }

  private void updateProgress() {
    audioPlayerView.updateProgress(audioService.getPosition());
  }

  private void updateFabVisibility() {
    // The play FAB appears only when the sight has audio and nothing is playing.
    if (hasAudio() && !isAudioActive()) {
      showMainFab();
    } else {
      hideMainFab();
    }
  }

  @Override
  public void onAudioEnded() {
    stopAudio();
  }

  /**
   * Must not return null: hasAudio and startAudio dereference it.
   */
  public abstract Sight getAudioSource();

  /**
   * Binds to the audio service if it is not already bound.
   */
  @UiThread
  public void bindAudio() {
    // Sights without audio never bind the service.
    if (!bound && hasAudio()) {
      Intent intent = new Intent(this, AudioService.class);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Checks if the active {@link Sight} has audio.
   *
   * @return TRUE if the current Sight has audio, FALSE otherwise.
   */
  protected boolean hasAudio() {
    Sight sight = getAudioSource();
    String language = getSightsManager().languageFor(sight);

    return sight.hasAudio(language);
  }

  /**
   * Hides the player immediately and restores the audio FAB visibility.
   */
  public void hidePlayer() {
    // Stops progress updates while the player is hidden.
    stopTicker();

    if (audioPlayerView != null) {
      audioPlayerView.removeCallbacks(hidePlayerTask);
      audioPlayerView.hide(audioPlayerContainer);
    }

    refreshFab();
    updateFabVisibility();
  }

  protected void hideMainFab() {
    if (this.playAudioFab == null) {
      return;
    }

    this.playAudioFab.hide();
  }

  public boolean isAudioActive() {
    // Copied locally so the null check and the call use the same reference.
    AudioService service = audioService;
    return service != null && service.isPlaying();
  }

  /**
   * Shows the player on the screen.
   */
  public void togglePlayer() {
    // Duration and play state are set before the player is shown. tickProgress then runs once at
    // once and repeats every 30 ms.
    syncDuration();
    updatePlayState();
    scheduleHidePlayer();
    audioPlayerView.show(audioPlayerContainer);
    tickProgress();
    hideFab();
    hideMainFab();
  }

  protected void showMainFab() {
    if (this.playAudioFab == null) {
      return;
    }

    this.playAudioFab.show();
  }

  /**
   * Shows the player and starts the audio of the active {@link Sight} if none is loaded.
   */
  public void playAudio() {
    if (audioService == null) {
      // Binding is asynchronous: the player and the audio wait for the connection.
      playWhenBound = true;
      bindAudio();
      startAudioService();
      return;
    }

    togglePlayer();

    // Audio starts only when nothing is playing or paused, so a paused track is not restarted.
    if (!isAudioActive() && !isAudioPaused()) {
      startAudio();
      keepScreenOn();
    }
  }

  @Override
  public void onPlaybackPaused() {
    updatePlayState();
  }

  public void stopAudio() {
    if (audioService != null) {
      audioService.stop();
    }

    // A service that is both started and bound runs until it is stopped and also unbound, so both
    // calls are needed.
    stopAudioService();
    unbindAudioService();
    hidePlayer();
    allowScreenSleep();
  }

  @Override
  public void onAudioReady() {
    this.syncDuration();
    this.updatePlayState();
  }

  @CallSuper
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Stop audio when the player closes if this Activity is a Sight Detail.
    if (this instanceof SightDetailActivity && !isChangingConfigurations()) {
      // Configuration changes such as rotation skip this, so playback continues across recreation.
      stopAudio();
    } else {
      // The audio plays on, but this screen lets go of the service and the progress ticker.
      stopTicker();
      unbindAudioService();
    }
  }

  @CallSuper
  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Runs in onPostCreate, after the subclass's onCreate has set the layout, so findViewById can
    // find the views.
    bindAudioViews();
    setupPlayerListener();
  }

  @CallSuper
  @Override
  protected void onResume() {
    super.onResume();
    // Called on every resume. The bound flag prevents a second binding once connected.
    bindAudio();
  }

  @Override
  @CallSuper
  protected void onStop() {
    super.onStop();

    // Pauses when the screen leaves view, except during configuration changes.
    if (!isChangingConfigurations()) {
      pauseAudio();
    }
  }

  @Override
  public void onAudioStarted() {
    updatePlayState();
  }

  @Override
  public void onAudioStopped() {
    updatePlayState();
  }
}
