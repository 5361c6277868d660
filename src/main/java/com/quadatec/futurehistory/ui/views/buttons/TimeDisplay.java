/*
 * Shows a count of seconds in two text fields, minutes and seconds, each padded with a leading
 * zero to at least two digits.
 */
package com.quadatec.futurehistory.ui.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quadatec.futurehistory.R;

import de.bjornson.custom.TypefaceTextView;

public class TimeDisplay extends LinearLayout {
    private TypefaceTextView minutesView;
    private TypefaceTextView secondsView;

    public TimeDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    protected void init(AttributeSet attrs, int defStyle)
    {
        inflate(getContext(), R.layout.view_time_display, this);

        minutesView = (TypefaceTextView)findViewById(R.id.time_display_minutes);
        secondsView = (TypefaceTextView)findViewById(R.id.time_display_seconds);
    }

    public void setTime(int seconds) {
        // Integer division already truncates, so floor changes nothing for non-negative input. For
        // example, 125 gives 2 minutes and 5 seconds, shown as "02" and "05".
        int mins = (int) Math.floor(seconds / 60);
        int secs = seconds % 60;

        // Minutes are not capped: 6000 seconds is shown as "100".
        if (mins < 10)
        {
            minutesView.setText("0"+mins);
        }
        else
        {
            minutesView.setText(String.valueOf(mins));
        }

        if (secs < 10)
        {
            secondsView.setText("0"+secs);
        }
        else
        {
            secondsView.setText(String.valueOf(secs));
        }

    }
}
