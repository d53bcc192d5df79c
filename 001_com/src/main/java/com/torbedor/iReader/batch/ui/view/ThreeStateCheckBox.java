/*
 * Wraps an inflated checkbox and a disabled icon in a horizontal LinearLayout that tracks one of
 * three statuses: unchecked, checked or disabled. The children take no clicks, so a tap anywhere
 * lands in this layout's onClick, which goes through toggle() and reports the new checked value to
 * an OnActionClickedListener. setCheckStatus switches which child is shown, while toggle and
 * setChecked only move between checked and unchecked. The disabled status is therefore left only
 * through setCheckStatus.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ThreeStateCheckBox extends LinearLayout implements View.OnClickListener {

    public static final int stateUnchecked = 0;
    public static final int stateChecked = 1;
    public static final int stateDisabled = 2;
    /**
     * Computed once when the class loads, in pixels from the application context: 3dp padding and
     * a 20dp square icon.
     */
    public final static int padding = Util.dipToPixel(APP.getAppContext(), 3);
    public final static int iconSize = Util.dipToPixel(APP.getAppContext(), 20);

    private AppCompatCheckBox checkBox;
    private ImageView disabledIcon;
    /**
     * Holds stateUnchecked, stateChecked or stateDisabled; starts as stateUnchecked without
     * reading the inflated checkbox.
     */
    private int checkStatus;
    private OnActionClickedListener actionListener;

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(padding, padding, padding, padding);

        disabledIcon = new ImageView(context);
        disabledIcon.setImageResource(R.drawable.icon_disabled);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.menu_setting_item_summary_margin_top);
        disabledIcon.setLayoutParams(layoutParams);
        disabledIcon.setClickable(false);
        disabledIcon.setFocusable(false);
        disabledIcon.setFocusableInTouchMode(false);
        disabledIcon.setVisibility(GONE);

        // Inflated with no parent, so the layout file's own layout params are dropped and the line
        // below supplies them.
        checkBox = (AppCompatCheckBox) LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);
        checkBox.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not clickable or focusable, so touches pass to this layout and its onClick is the only
        // tap path.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);


        this.setOnClickListener(this);

        addView(checkBox);
        addView(disabledIcon);
    }

    /**
     * Returns false and changes nothing while disabled; otherwise flips the inner checkbox and
     * rebuilds the status from it. For example, checked becomes unchecked and the method returns
     * true.
     */
    public boolean toggle() {
        if (checkStatus == stateDisabled) {
            return false;
        }
        checkBox.toggle();
        checkStatus = checkBox.isChecked() ? stateChecked : stateUnchecked;
        return true;
    }

    public boolean isDisabled() {
        return checkStatus == stateDisabled;
    }

    public int getCheckedStatus() {
        return checkStatus;
    }

    public CheckBox getInnerCheckedBox() {
        return checkBox;
    }

    /**
     * Reads the stored status, not the inner checkbox, so it is false while disabled even if the
     * inner box is checked.
     */
    public boolean isChecked() {
        return checkStatus == stateChecked;
    }

    @Override
    public void onClick(View view) {
        // The listener hears only successful toggles, so taps on a disabled box are silent.
        if (toggle()) {
            if (actionListener != null) {
                actionListener.onActionClicked(checkBox.isChecked());
            }
        }
    }

    /**
     * Values other than the three states change no child view but are still stored, and then count
     * as neither checked nor disabled.
     */
    public void setCheckStatus(int checkStatus) {
        switch (checkStatus) {
            case stateChecked:
            case stateUnchecked:
                disabledIcon.setVisibility(GONE);
                checkBox.setVisibility(VISIBLE);
                checkBox.setChecked(checkStatus == stateChecked);
                break;
            case stateDisabled:
                checkBox.setVisibility(GONE);
                disabledIcon.setVisibility(VISIBLE);
                break;
        }
        this.checkStatus = checkStatus;
    }

    /**
     * The inner checkbox always changes; the status follows only when not disabled, so a disabled
     * box keeps its icon and stays disabled.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        if (checkStatus != stateDisabled) {
            checkStatus = checked ? stateChecked : stateUnchecked;
        }
    }

    public void setOnActionClickedListener(OnActionClickedListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionClickedListener {

        void onActionClicked(boolean selected);
    }
}
