/*
 * Shows a titled seek bar with a value label as a preference, and maps the bar's zero-based
 * position onto a value from min to max. Setters store min, max, progress, title and value in
 * fields and push them into the views only once onBindView has found them, so they work before or
 * after binding. User changes arrive through the SeekBar callbacks, which update the stored
 * position and report progress + min to an optional OnSeekBarPrefsChangeListener, tagged with an
 * ACTION_ code. A separate touch listener reports finger down and up through onTracking. Progress
 * and max are kept in instance state only when the preference is not persistent.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class PreferenceSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener {


    /**
     * Action codes passed to onPrefsChanged to say which callback produced the reported value.
     */
    public static final int ACTION_BIND           = 0;
    public static final int ACTION_START_TRACKING = 1;
    public static final int ACTION_PROGRESS_CHANGED = 2;
    public static final int ACTION_STOP_TRACKING    = 3;

    private AppCompatSeekBar seekBar;
    private String title;
    private String value;
    private TextView valueView;

    /**
     * Reads the private listener field; the touch listener in onBindView calls it on every event,
     * so a listener set after binding is still used.
     */
    public static OnSeekBarPrefsChangeListener getListener(PreferenceSeekBar preferenceSeekBar) {
        return preferenceSeekBar.listener;
    }

    /**
     * Bounds of the reported value; the bar itself runs from 0 to max - min and callbacks add min
     * back. setMin keeps min at 0 or above, while max is not clamped.
     */
    private int max = 0;
    private int min = 0;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch; while it is set, user moves leave
     * the stored position alone until release.
     */
    private boolean tracking;
    /**
     * Stored bar position from 0 to max - min, not the shifted value.
     */
    private int progress;
    private OnSeekBarPrefsChangeListener listener = null;

    /**
     * Bar length max - min, floored at 0; recomputed on bind and whenever max or min changes on a
     * bound bar.
     */
    private int range = 0;
    private Context context;
    private TextView titleView;

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout must contain the title, value and seek bar ids that onBindView looks up.
        setLayoutResource(R.layout.preference_seekbar);
        this.context = context;
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSeekBar(Context context) {
        this(context, null);
    }

    /**
     * Takes a position on the bar, not a shifted value. Values above max - min become max - min, and
     * negative values become 0. With change false, only the stored field moves. With change true and a
     * bound bar, the bar is updated and a rebind is requested.
     */
    private void updateProgress(int progress, boolean change) {

        // Clamps against the bounds as they are now: with min 10 and max 30, 25 becomes 20 and -3
        // becomes 0, but while both are still 0 every input ends at 0, so bounds should be set
        // before progress.
        if (progress > max - min) {
            progress = max - min;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress != this.progress) {
            this.progress = progress;
        }

        if (change && seekBar != null) {
            seekBar.setProgress(this.progress);
            // notifyChanged lets the hosting list refresh this preference, which binds the view
            // again.
            notifyChanged();
        }
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        titleView = view.findViewById(R.id.seekbarpreference_title);
        valueView = view.findViewById(R.id.seekbarpreference_value);
        seekBar = view.findViewById(R.id.seekbarpreference_seek);
        // The value label is stored as the bar's tag so onProgressChanged can reach it from the
        // SeekBar argument alone.
        seekBar.setTag(valueView);
        if (this.title != null && !TextUtils.isEmpty(this.title)) {
            titleView.setText(this.title);
        }
        if (this.value != null && !TextUtils.isEmpty(this.value)) {
            valueView.setText(this.value);
        }
        // With min 5 and max 20 the bar max is 15, and a stored position of 7 is reported as 12.
        range = max - min < 0 ? 0 : max - min;

        seekBar.setMax(range);
        seekBar.setProgress(progress);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
        if (Build.VERSION.SDK_INT > 19) {
            seekBar.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        } else {
            seekBar.setPadding(Util.dipToPixel(context, 9), 0, Util.dipToPixel(context, 9), 0);
        }
        // Returning false leaves the event to the SeekBar, so dragging still works after
        // onTracking is reported.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (PreferenceSeekBar.getListener(PreferenceSeekBar.this) != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        PreferenceSeekBar.getListener(PreferenceSeekBar.this).onTracking(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        PreferenceSeekBar.getListener(PreferenceSeekBar.this).onTracking(false);
                    }
                }
                return false;
            }
        });

        // Binding reports ACTION_BIND with the current shifted value and fromUser false, so the
        // listener can show the initial state.
        if (listener != null) {
            listener.onPrefsChanged(this, ACTION_BIND, progress + min, false);
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Every change, including one set from code, is reported as progress + min along with the
        // framework's fromUser flag.
        if (listener != null) {
            listener.onPrefsChanged(this, ACTION_PROGRESS_CHANGED, progress + min, fromUser);
        }

        // The label is refreshed from the stored value string; a listener that wants new text
        // shown calls setValue from onPrefsChanged.
        Object tag = seekBar.getTag();
        if (tag != null) {
            ((TextView) tag).setText(this.value);
        }

        // User moves outside a drag are stored at once; moves during a drag are stored by
        // onStopTrackingTouch.
        if (fromUser && !tracking) {
            updateProgress(seekBar.getProgress(), false);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only an object whose class is exactly SavedState is unpacked; anything else goes
        // straight to the superclass.
        if (state.getClass().equals(SavedState.class) == false) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restores progress and max, then notifyChanged lets the view be rebound so the bar shows
        // them.
        progress = ss.progress;
        max = ss.max;
        notifyChanged();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // With persistence on, only the superclass state is returned; otherwise progress and max
        // are wrapped in SavedState.
        if (isPersistent()) {
            return superState;
        }
        final SavedState ss = new SavedState(superState);
        ss.progress = progress;
        ss.max = max;
        return ss;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            // The start event carries the position from before the drag, because tracking has not
            // changed it yet.
            listener.onPrefsChanged(this, ACTION_START_TRACKING, progress + min, false);
        }
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // The released position is stored before ACTION_STOP_TRACKING is sent, so the stop event
        // carries the final value.
        if (seekBar.getProgress() != progress)
            updateProgress(seekBar.getProgress(), false);
        if (listener != null) {
            listener.onPrefsChanged(this, ACTION_STOP_TRACKING, progress + min, false);
        }
    }

    public void setMax(int max) {
        // A bound bar is resized at once, and an unbound one gets the new range at its next bind;
        // the stored position is not clamped again here.
        if (max != this.max) {
            this.max = max;
            if (seekBar != null) {
                range = max - min < 0 ? 0 : max - min;
                seekBar.setMax(range);
            }
        }
    }

    public void setMin(int min) {
        // Negative minimums are raised to 0, so min itself is never negative.
        min = min < 0 ? 0 : min;
        if (min != this.min) {
            this.min = min;
            if (seekBar != null) {
                range = max - min < 0 ? 0 : max - min;
                seekBar.setMax(range);
            }
        }
    }

    public void setOnSeekBarPrefsChangeListener(OnSeekBarPrefsChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Takes a real value and turns it into a bar position: with min 10, setProgress(25) stores
        // 15 and, if bound, moves the bar and asks for a refresh.
        updateProgress(progress - min, true);
    }

    public void setTitle(String str) {
        // Null or empty text is ignored, so the title cannot be cleared here; text applies now if
        // bound, otherwise at the next bind.
        if (str == null || TextUtils.isEmpty(str))
            return;
        this.title = str;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void setValue(String str) {
        // Same rule as setTitle: empty text is ignored and an unbound label gets the text on its
        // next bind.
        if (str == null || TextUtils.isEmpty(str))
            return;
        this.value = str;
        if (valueView != null) {
            valueView.setText(this.value);
        }
    }

    /**
     * Parcelable holder for progress and max; writeToParcel and the Parcel constructor must read
     * and write the fields in the same order.
     */
    public static class SavedState extends BaseSavedState {
        public int progress;
        public int max;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            progress = source.readInt();
            max = source.readInt();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(max);
        }
    }

    /**
     * onPrefsChanged gets the shifted value and an ACTION_ code; onTracking gets true on touch
     * down and false on touch up.
     */
    public static interface OnSeekBarPrefsChangeListener {
        public abstract void onPrefsChanged(Preference pref, int action, int value, boolean fromUser);

        public abstract void onTracking(boolean tracking);
    }
}
