/*
 * Button group in which clicks report a choice without leaving any button checked. indexOfView
 * unchecks every button, and itemClickListener2 records the clicked index and notifies the change
 * listener. Two builders read a string array: show(int) rebuilds the row with equal-width buttons,
 * while show(int, boolean) appends content-width buttons with margins. Both take each button's
 * text color from the inherited color fields and its background from the ids given to
 * setBackgroundID, so these must be set before show.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

public class GroupButtonUnSelected extends GroupButtonCompound {

    /**
     * Sentinel for a background id that was never set; each show falls back to a built-in selector
     * when it sees it.
     */
    private static final int NO_SELECTION = -100;
    private int leftBackgroundId = NO_SELECTION;
    private int rightBackgroundId = NO_SELECTION;
    private int middleBackgroundId = NO_SELECTION;

    /**
     * Separate inflater, because the parent's one is private.
     */
    private LayoutInflater inflater2;

    public GroupButtonUnSelected(Context context) {
        this(context, null);
    }

    public GroupButtonUnSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater2 = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int indexOfView(View v) {
        // Returns the position of v among the container's buttons, or -1 if v is not one of them.
        int index = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            CompoundButton_EX child = (CompoundButton_EX) container.getChildAt(i);
            if (v == child) {
                index = i;
                // Every button, the clicked one included, is unchecked, so no button keeps a
                // checked state after a click.
                child.setChecked(false);
                continue;
            }
            child.setChecked(false);
        }
        return index;
    }

    /**
     * 设置按钮的3种背景
     *
     * @param leftBackground   左背景
     * @param rightBackground  右背景
     * @param middleBackground 中背景
     */
    public void setBackgroundID(int leftBackground, int rightBackground, int middleBackground) {
        // Only stored here; the ids take effect on the next show call.
        leftBackgroundId = leftBackground;
        rightBackgroundId = rightBackground;
        middleBackgroundId = middleBackground;
    }

    @Override
    public void show(int resId) {
        // Clearing first makes each call replace the row instead of appending to it.
        container.removeAllViews();
        values = APP.getResources().getTextArray(resId);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.weight = 1f;
        int size = values.length;
        for (int i = 0; i < size; i++) {
            CompoundButton_EX child = (CompoundButton_EX) inflater2.inflate(R.layout.default_compound_btn,
                    null);
            // 1.文字颜色。
            if ((colorLeft != 0) && (i == 0)) {
                // A single button is both first and last, and colorRight wins when it is set.
                if ((size == 1) && (colorRight != 0)) {
                    child.setTextColor(colorRight);
                } else {
                    child.setTextColor(colorLeft);
                }
            } else {
                if ((colorRight != 0) && (i == size - 1))
                    child.setTextColor(colorRight);
                else {
                    if (colorMiddle != 0) {
                        child.setTextColor(colorMiddle);
                    } else {
                        if (color != 0) {
                            child.setTextColor(APP.mITheme.loadColor(color));
                        } else {
                            child.setColorStateList();
                        }
                    }
                }
            }

            // 2.点击时的代码实现
            child.setOnClickListener(itemClickListener2);

            // 3.最外层背景。
            if (values.length == 1) {// 如果只有一个按钮的背景。
                int defaultBackground = R.drawable.common_buttons_selector;
                if (rightBackgroundId != NO_SELECTION) {
                    defaultBackground = rightBackgroundId;
                }

                child.setBackgroundResourceId(defaultBackground);

            } else if (values.length - 1 == i) {// 最右
                int defaultBackground = R.drawable.btn_right_selector;
                if (rightBackgroundId != NO_SELECTION) {
                    defaultBackground = rightBackgroundId;
                }
                child.setBackgroundResourceId(defaultBackground);

            } else if (i == 0) {// 最左
                int defaultBackground = R.drawable.btn_left_selector;
                if (leftBackgroundId != NO_SELECTION) {
                    defaultBackground = leftBackgroundId;
                }

                child.setBackgroundResourceId(defaultBackground);
            } else {
                // Middle buttons get btn_right_selector unless leftBackgroundId has been set, in
                // which case they get middleBackgroundId.
                int defaultBackground = R.drawable.btn_right_selector;
                if (leftBackgroundId != NO_SELECTION) {
                    defaultBackground = middleBackgroundId;
                }

                child.setBackgroundResourceId(defaultBackground);
            }

            // 4.文字
            child.setText((CharSequence) values[i]);
            container.addView(child, params);
        }
    }

    /**
     * 按内容宽度创建按钮并追加到容器中（不清空原有按钮），flag 未使用
     */
    public void show(int resId, boolean flag) {
        // Unlike show(int), nothing is removed first, so buttons are appended after any existing
        // ones.
        values = APP.getResources().getTextArray(resId);
        // Wrap-content width with weight 1 and 10 px side margins: extra row space is shared, but
        // each button starts from its text width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.weight = 1f;
        params.gravity = Gravity.CENTER;
        params.leftMargin = 10;
        params.rightMargin = 10;

        for (int i = 0, count = values.length; i < count; i++) {
            // Buttons are built in code with the application context; this constructor centers the
            // text and keeps it on one line.
            CompoundButton_EX child = new CompoundButton_EX(APP.getAppContext(),
                    (CharSequence) values[i]);

            // 1.文字颜色。
            if ((colorLeft != 0) && (i == 0)) {
                child.setTextColor(colorLeft);
            } else {
                if ((colorRight != 0) && (i == count - 1))
                    child.setTextColor(colorRight);
                else {
                    if (colorMiddle != 0) {
                        child.setTextColor(colorMiddle);
                    } else {
                        if (color != 0) {
                            child.setTextColor(APP.mITheme.loadColor(color));
                        } else {
                            child.setColorStateList();
                        }
                    }
                }
            }

            // 2.点击时的代码实现
            child.setOnClickListener(itemClickListener2);

            // 3.文字
            child.setText((CharSequence) values[i]);
            // While middleBackgroundId is unset, every button gets the common selector. Once it is
            // set, the first button takes leftBackgroundId, the last takes rightBackgroundId, and
            // the others take middleBackgroundId. A single button counts as first.
            int defaultBackground = R.drawable.common_buttons_selector;
            if (i == 0) {
                if (middleBackgroundId != NO_SELECTION) {
                    defaultBackground = leftBackgroundId;
                }
                child.setBackgroundResourceId(defaultBackground);
            } else if (i == count - 1) {
                if (middleBackgroundId != NO_SELECTION) {
                    defaultBackground = rightBackgroundId;
                }
                child.setBackgroundResourceId(defaultBackground);
            } else {
                if (middleBackgroundId != NO_SELECTION) {
                    defaultBackground = middleBackgroundId;
                }
                child.setBackgroundResourceId(defaultBackground);
            }

            container.addView(child, params);
        }

    }

    public View.OnClickListener itemClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // indexOfView also unchecks all buttons as a side effect.
            int index = indexOfView(v);
            // Views outside the container give -1, and the click is ignored.
            if (index >= 0) {
                selectedIndex = index;
                if (changeListener != null) {
                    // The listener receives the clicked text, its index and getSelectedValue().
                    changeListener.onCompoundChange(GroupButtonUnSelected.this,
                            (CharSequence) values[selectedIndex], selectedIndex,
                            getSelectedValue());
                }
            }
        }
    };
}
