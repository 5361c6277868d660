/*
 * A floating action button whose only added behaviour is swapping its icon between the muted and
 * unmuted channel drawables. The three constructors only forward to the Material button, so the
 * button can be built in code or inflated from layouts.
 */
package com.quadatec.futurehistory.ui.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quadatec.futurehistory.R;

/**
 * The button of an active audio broadcast channel; its icon shows whether the channel is muted.
 */
public class AudioBroadcastingFloatingActionButton extends FloatingActionButton {

  public AudioBroadcastingFloatingActionButton(Context context) {
    super(context);
  }

  public AudioBroadcastingFloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AudioBroadcastingFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setMuted(Boolean muted) {
    setImageResource(muted ? R.drawable.audio_broadcasting_channel_muted
        : R.drawable.audio_broadcasting_channel);
  }
}
