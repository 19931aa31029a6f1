/*
 * Keeps a float between 0 and 1 as a persisted preference and edits it through a dialog whose seek
 * bar has 100 steps. The value is read once at setup and copied into the seek bar each time the
 * dialog view is bound. It is written back only when the dialog closes with the positive button
 * and the change listener accepts it.
 */
package net.lantavik.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A dialog with a seek bar that stores a float from 0 to 1 under the preference's key.
 */
public class SliderPreference extends DialogPreference {

    /**
     * Scale between the float and the seek bar, so 0.5 shows as progress 50 and a pick is stored
     * to a precision of 0.01.
     */
    private static final int STEPS = 100;

    private float value;
    private SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.slider_preference_dialog);
        // Reads android:summary through the SliderPreference styleable; the TypedArray is recycled
        // as soon as the summary is set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
        setSummary(a.getText(R.styleable.SliderPreference_android_summary));
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field (0 before anything is set) is the fallback for a
        // missing persisted float. Otherwise the Float that onGetDefaultValue read is taken.
        value = restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar = view.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(STEPS);
        // Rounds to the nearest step, so a stored 0.337 shows as progress 34.
        seekBar.setProgress(Math.round(value * STEPS));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The cast comes before the division, so progress 34 gives 0.34 and not the integer 0.
        float picked = (float) seekBar.getProgress() / STEPS;
        // A cancelled or rejected pick leaves both the field and the stored float unchanged.
        if (positiveResult && callChangeListener(picked)) {
            value = picked;
            persistFloat(value);
        }
    }
}
