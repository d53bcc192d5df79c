/*
 * Shows a row with a subject label and a SwitchCompat. Tapping anywhere on the row flips the
 * switch. Each actual change of the check state, from a tap, setChecked or the switch itself, goes
 * to the CheckListener with this row as source. Every constructor runs initView, so the label and
 * switch exist before any setter is called.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.read.edu.R;

import app.core.CheckListener;

public class Line_SwitchCompat extends RelativeLayout {

    private TextView subjectLabel;
    private SwitchCompat switchButton;

    /**
     * May be null, in which case check changes are not reported.
     */
    private CheckListener checkListener;

    private void initView(Context context) {
        // Inflates through APP.getLayoutInflater, then finds the label and switch and wires both
        // listeners. Background color 0 makes the row transparent.
        APP.getLayoutInflater(context).inflate(R.layout.swithcompat_view_check_line, this, true);
        subjectLabel = (TextView) findViewById(R.id.subject);
        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        switchButton.setOnCheckedChangeListener(checkChangedListener);
        setOnClickListener(toggleClickListener);
        setBackgroundColor(0);
    }

    public void setSubject(String subject) {
        subjectLabel.setText(subject);
    }

    /**
     * Returns the switch's current check state.
     */
    public boolean isChecked3() {
        return switchButton.isChecked();
    }

    public void setSubjectId(int resid) {
        subjectLabel.setText(resid);
    }

    public void setChecked(boolean checked) {
        // Following CompoundButton, this reports to the listener only if the state actually
        // changes.
        switchButton.setChecked(checked);
    }

    public void setIcon(int resId) {

        // Takes the bitmap from VolleyLoader and sizes the drawable to the bitmap's own pixels. An
        // id of 0 changes nothing.
        if (resId != 0) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), resId);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            subjectLabel.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void setListenerCheck(CheckListener listener) {
        this.checkListener = listener;
    }

    public void setSubjectColor(int color) {
        subjectLabel.setTextColor(color);
    }

    public void setText(String text) {
        subjectLabel.setText(text);
    }

    public void setTextId(int resid) {
        subjectLabel.setText(resid);
    }

    public Line_SwitchCompat(Context context) {
        super(context);
        initView(context);
    }

    public Line_SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Line_SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Field initializers run before the constructor body calls initView, so this listener and the
     * one below already exist when initView attaches them.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The switch's change listener then reports the new state.
            boolean newChecked = !switchButton.isChecked();
            switchButton.setChecked(newChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (checkListener != null) {
                checkListener.onCheck(Line_SwitchCompat.this, isChecked);
            }
        }
    };
}
