/*
 * Wraps the platform SeekBar so that listeners receive the DiscreteSeekBar itself, and adds two
 * tint shortcuts. The listener setter installs an adapter that forwards all three platform
 * callbacks, passing the raw progress as the value; passing null removes the listener. The colour
 * setters build tint lists: one solid colour for the track, and a thumb tint that changes while
 * the thumb is pressed.
 */
package fr.braratec.pictureswatchface.widgets.seekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar whose progress is an index from 0 to the max given by its layout, with its own
 * listener type and colour setters.
 */
public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is forwarded as it is; no mapping from index to value happens here.
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }

    public void setScrubberColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setThumbColor(int startColor, int endColor) {
        // Tint states are matched in order, so the pressed entry must come before the empty
        // catch-all set. The pressed thumb draws endColor, and every other state draws startColor.
        setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]},
                new int[]{endColor, startColor}));
    }
}
