package com.melvarix.controller.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar whose steps stand for a multiple of a unit: getProgress returns the position times the
 * multiplier, while setProgress and setMax still take positions.
 */
public class AtsSeekBar extends SeekBar {
    private int seekBarMultiplier = 1;

    public AtsSeekBar(Context context) {
        super(context);
    }

    public AtsSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AtsSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSeekBarMultiplier(int seekBarMultiplier) {
        this.seekBarMultiplier = seekBarMultiplier;
    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress() * seekBarMultiplier;
    }
}
