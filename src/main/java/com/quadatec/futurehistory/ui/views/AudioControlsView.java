/*
 * Builds a bottom bar of audio player controls by inflating a layout of a pause/play button, a
 * close button, a seek bar and two time displays. Taps and user drags on the seek bar go out
 * through AudioControlsListener. The player pushes state back in with updateProgress,
 * setDurationTime and the two icon methods. The seek bar counts in steps of 10 ms, the time
 * displays in whole seconds, and onSeek reports whole seconds.
 */
package com.quadatec.futurehistory.ui.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.ui.views.buttons.TimeDisplay;

import de.bjornson.custom.TypefaceTextView;

public class AudioControlsView extends LinearLayout
{
	private TimeDisplay currentTimeView;
	private TimeDisplay totalTimeView;
	private AppCompatSeekBar seekBar;

	private TypefaceTextView pauseButton;
	/**
	 * Gets every control event; the constructor sets it before initViews adds the click handlers
	 * that use it.
	 */
	private AudioControlsListener listener;

	public AudioControlsView(Context context, AudioControlsListener listener)
	{
		super(context);
		this.listener = listener;
		initViews();
	}

	private void initViews()
	{
		inflate(getContext(), R.layout.audio_player_controls, this);

		pauseButton = (TypefaceTextView) findViewById(R.id.audio_controls_pause);
		seekBar = (AppCompatSeekBar) findViewById(R.id.audio_controls_seekbar);

		currentTimeView = (TimeDisplay) findViewById(R.id.audio_controls_time_run);
		totalTimeView = (TimeDisplay) findViewById(R.id.audio_controls_time_total);

		findViewById(R.id.audio_controls_close).setOnClickListener(v -> listener.onCloseClick());
		pauseButton.setOnClickListener(v -> listener.onPlayPauseClick());

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user seek, so progress set by updateProgress does not feed
				// back into the player.
				if (fromUser)
				{
					// Progress is in 10 ms steps, so dividing by 100 gives whole seconds: progress
					// 6537 seeks to 65 s.
					listener.onSeek(progress / 100);
				}
			}


			@Override public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
		});

	}

	public void show(ViewGroup parent)
	{
		// Starts one bar height below its place so that the animation to 0 slides it up into view.
		setTranslationY(getHeight());
		// Removing the view first stops a second show from adding a view that already has a
		// parent, which addView rejects.
		hide(parent);
		parent.addView(this);
		setVisibility(VISIBLE);
		animate().translationY(0);
	}

	public void hide(ViewGroup parent)
	{
		// The view is removed from the parent at once, in the same call that starts the slide.
		animate().translationY(getHeight());
		parent.removeView(this);
	}


	public interface AudioControlsListener
	{
		void onPlayPauseClick();

		void onCloseClick();

		void onSeek(int seconds);
	}

	public void showPauseIcon()
	{
		pauseButton.setText(getResources().getText(R.string.material_icon_pause));
	}

	public void showPlayIcon()
	{
		pauseButton.setText(getResources().getText(R.string.material_icon_play_arrow));
	}

	/**
	 * mCurrentPosition is in milliseconds: 65370 shows 65 seconds and sets the seek bar to 6537.
	 */
	public void updateProgress(int mCurrentPosition)
	{
		currentTimeView.setTime(mCurrentPosition / 1000);
		seekBar.setProgress(mCurrentPosition / 10);
	}

	public void setDurationTime(int duration)
	{
		totalTimeView.setTime(duration / 1000);
		// Uses the same 10 ms steps as updateProgress, so progress and max stay on one scale.
		seekBar.setMax(duration / 10);
	}


}
