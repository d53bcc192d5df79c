/*
 * Shows a titled row whose SwitchButton toggles when the whole row is tapped, and forwards each
 * checked change to a CheckListener together with this view. init inflates the row layout into
 * this view and takes the title and the switch as children 0 and 1. The click and change listeners
 * and the background are attached only by setTitle or setTitleId, so one of them must be called
 * for the row to respond; setText and setTextId change the title without binding anything.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.extension.view.SwitchButton;
import com.torbedor.read.edu.R;

import app.core.CheckListener;

public class Line_CheckBox extends ABSPluginView
{
    private SwitchButton switchButton;
    private TextView titleView;

    /**
     * Inverts the switch state; it is attached to the row itself, not to the switch.
     */
    private OnClickListener toggleListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switchButton.setChecked(!switchButton.isChecked(), true);
        }
    };
    private CheckListener checkListener;

    /**
     * Reports the new state to checkListener; nothing is reported while it is null.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
    {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean check)
        {
            if (checkListener != null)
                checkListener.onCheck(Line_CheckBox.this, check);
        }
    };

    public Line_CheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Line_CheckBox(Context context)
    {
        this(context, null);
    }

    /**
     * Applies the inherited background id when it is non-zero. Repeated calls simply reassign the
     * same listeners.
     */
    private void bindListeners()
    {
        if (mBackgroundId != 0)
            setBackgroundResource(mBackgroundId);

        switchButton.setOnCheckedChangeListener(checkedListener);
        setOnClickListener(toggleListener);
    }

    /**
     * The layout is inflated into this view before the child lookups, because getChildAt(0) and
     * getChildAt(1) rely on its title and switch having been attached. The subject color is
     * applied only when it is non-zero.
     */
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle)
    {

        APP.getLayoutInflater(context).inflate(R.layout.plugin_view_check_line, this, true);
        super.init(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.o2);
        titleView = (TextView) getChildAt(0);
        switchButton = (SwitchButton) getChildAt(1);

        if (mSubjectColor != 0)
            titleView.setTextColor(mSubjectColor);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        a.recycle();

    }

    public void setTitle(String title)
    {
        bindListeners();
        titleView.setText(title);
    }

    public void setTitleId(int resId)
    {
        bindListeners();
        titleView.setText(resId);
    }

    public boolean isChecked2()
    {
        return switchButton.isChecked();
    }

    public void setChecked(boolean check)
    {
        switchButton.setChecked(check);
    }

    /**
     * Loads the resource as a bitmap and places it left of the title at its pixel size; an id of 0
     * leaves the title unchanged.
     */
    public void setIcon(int resId)
    {
        if (resId != 0)
        {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), resId);
            Drawable icon = new BitmapDrawable(bitmap);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            titleView.setCompoundDrawables(icon, null, null, null);
        }
    }

    public void setListenerCheck(CheckListener listener)
    {
        this.checkListener = listener;
    }

    /**
     * Reapplies the title color after the superclass stores it, skipping a zero color.
     */
    @Override
    public void setSubjectColor(int subjectColor)
    {
        super.setSubjectColor(subjectColor);

        if (mSubjectColor != 0)
            titleView.setTextColor(mSubjectColor);
    }

    public void setText(String str)
    {
        titleView.setText(str);
    }

    public void setTextId(int id)
    {
        titleView.setText(id);
    }

    public void setCheckBackground(int resId)
    {
    }
}
