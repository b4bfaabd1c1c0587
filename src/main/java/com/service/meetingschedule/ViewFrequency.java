/*
 * Combines a seek bar with a value label and a hint label, so a frequency percentage can be picked
 * in steps of 25. toProgress and toFrequency convert between bar position and percent. Every
 * progress change, whether from the user or from setFrequency, refreshes both labels through
 * setTxtFrequency. getFrequencyValue reads the percent back from the bar position.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.StringUtils;

public class ViewFrequency extends RelativeLayout {
    private final TextView valueText;
    private final SeekBar seekBar;
    private final TextView labelText;

    /**
     * Caps the value at 200, then divides by 25 and truncates: 60 gives step 2, which reads back
     * as 50.
     */
    private int toProgress(int frequency) {
        if (frequency > 200) {
            frequency = 200;
        }
        return (frequency / 25);
    }

    private int toFrequency(int progress) {
        return progress * 25;
    }

    /**
     * Step 4 equals 100 percent.
     */
    public void resetProgress() {
        seekBar.setProgress(4);
    }

    public ViewFrequency(Context context) {
        this(context, null);
    }

    public ViewFrequency(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFrequency(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_frequency, this, true);
        valueText = this.findViewById(R.id.txtFrequency);
        seekBar = this.findViewById(R.id.seekBar);
        labelText = this.findViewById(R.id.txtFrequencyHint);
        // Any progress change rewrites both labels from the step value, e.g. step 3 shows 75%.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ViewFrequency.this.setTxtFrequency(toFrequency(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The hint is chosen by range: exactly 0, below 100, above 100, or exactly 100.
     */
    private void setTxtFrequency(int value) {
        valueText.setText(StringUtils.joinResourceText(getContext(), R.string.frequency,
                String.valueOf(value) + "%"));
        int resId;
        if (value == 0) {
            resId = R.string.frequency_hint_0;
        } else if (value < 100) {
            resId = R.string.frequency_hint_less;
        } else if (value > 100) {
            resId = R.string.frequency_hint_more;
        } else {
            resId = R.string.frequency_hint_100;
        }
        labelText.setText(resId);
    }

    public int getFrequencyValue() {
        return toFrequency(seekBar.getProgress());
    }

    /**
     * The labels are set from value itself after setProgress, so setFrequency(60) shows 60% while
     * getFrequencyValue returns 50 until the bar is moved.
     */
    public void setFrequency(int value) {
        int percent = toProgress(value);
        seekBar.setProgress(percent);
        setTxtFrequency(value);
    }
}
