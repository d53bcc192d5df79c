/*
 * Base for a row of mutually exclusive buttons, kept as CompoundButton_EX children of container
 * with per-item names and optional values. show(int) is an empty hook that, per its comment,
 * subclasses call to build the children. A click routed to itemClickListener finds the child's
 * index with indexOfView, which also sets every child's checked state, then reports name, index
 * and value to changeListener. selectedIndex is the shared state: getSelectedValue maps it to
 * values, names or the bare index, and the setDefault methods change it without notifying the
 * listener.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;
import com.torbedor.iReader.thirdplatform.barcode.widget.ThemeRelativeLayout;

import java.util.LinkedHashMap;

import app.core.CompoundChangeListener;

/** 多按钮输入控件的基类 */
public abstract class BaseGroupButton extends ThemeRelativeLayout {
    public static final int DEFAULT_INDEX = 1;
    /** [key,value]中的value是java基本类型 */
    public LinkedHashMap<Integer, Integer> valueMap = new LinkedHashMap<Integer, Integer>();
    /** 按钮组监听器 */
    public CompoundChangeListener changeListener;
    /** 按钮容器的控件 */
    public LinearLayout container;
    /** 按钮条目的值域 */
    public Object[] values;
    /** 选中的按钮条目的序号 */
    public int selectedIndex;
    /** 按钮条目的名称 */
    public CharSequence[] names;
    /** 条目点击监听器 */
    public OnClickListener itemClickListener = new OnClickListener() {
        // indexOfView runs first and updates checked states as a side effect; the following check
        // only decides whether selectedIndex changes and the listener is told. A view outside
        // container gives -1.
        @Override
        public void onClick(View v) {
            int index = indexOfView(v);
            if (index < 0 || index == selectedIndex)
                return;
            selectedIndex = index;
            if (changeListener != null) {
                // names must be set with at least selectedIndex + 1 entries here.
                changeListener.onCompoundChange(BaseGroupButton.this, names[selectedIndex], selectedIndex, getSelectedValue());
            }
        }
    };

    public BaseGroupButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseGroupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseGroupButton(Context context) {
        super(context);
    }

    public void setTheme() {

    }

    /** 子类最终调用show初始化子控件 */
    public void show(int count) {

    }

    /**
     * Checks the matching child and unchecks every other while scanning, returning its position or
     * -1; every child must be a CompoundButton_EX or the cast throws.
     */
    public int indexOfView(View view) {
        int index = -1;
        CompoundButton_EX button = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            button = (CompoundButton_EX) container.getChildAt(i);
            if (view == button) {
                index = i;
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }

        return index;
    }

    /**
     * 拿到当前Masked Value
     *
     * @return
     */
    public Object getCurrValue() {
        return getSelectedValue();
    }

    /** 根据索引获取按钮的文本 */
    public CharSequence getNameValue(int index) {
        if (names == null || index < 0 || index >= names.length) {
            return null;
        }
        return names[index];
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** 更新容器控件的模型，含按钮名称与按钮显示状态等 */
    public void invalidateChild() {
        // Sets each child's text from names by position; a null names array or fewer names than
        // children throws, which is caught and logged, so the children after that point keep their
        // old text.
        try {
            int count = container.getChildCount();
            CompoundButton button = null;
            for (int i = 0; i < count; i++) {
                button = (CompoundButton_EX) container.getChildAt(i);
                button.setText(names[i]);
                button.invalidate();
            }
        } catch (Exception e) {
            LOG.I("LOG", "GroupButtonBase invalidateChild error!!!");
        }
    }

    /** 获取当前选择的按钮条目的值，没有值域时取名称或索引 */
    public Object getSelectedValue() {
        // values take precedence over names, and names over the bare index. selectedIndex must be
        // a valid position in whichever array is used; only the index fallback accepts -1.
        Object value;
        if (values != null) {
            value = values[selectedIndex];
        } else {
            if (names == null) {
                value = Integer.valueOf(selectedIndex);
            } else {
                value = names[selectedIndex];
            }
        }

        return value;
    }

    public void put(Integer key, int value) {
        valueMap.put(key, value);
    }

    public void setCompoundChangeListener(CompoundChangeListener mListenter) {
        this.changeListener = mListenter;
    }

    /**
     * 设置按默认默认展示的选项
     * 
     * @param newIndex
     */
    public void setDefaultByIndex(int newIndex) {
        // Reset to -1 first so an index outside the children leaves nothing selected and every
        // button unchecked; no listener is notified.
        selectedIndex = -1;
        CompoundButton_EX button = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            button = (CompoundButton_EX) container.getChildAt(i);
            if (i == newIndex) {
                button.setChecked(true);
                selectedIndex = i;
            } else {
                button.setChecked(false);
            }
        }
    }

    /**
     * 根据value展示选项
     * 
     * @param newValue
     */
    public void setDefaultByValue(Object newValue) {
        // Checks every child whose value equals newValue, so with duplicates selectedIndex ends at
        // the last match. Children without a value are unchecked; newValue is dereferenced
        // whenever a child has a value.
        selectedIndex = -1;
        CompoundButton_EX button = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            button = (CompoundButton_EX) container.getChildAt(i);
            if (values == null || values.length <= i || !newValue.equals(values[i])) {
                button.setChecked(false);
            } else {
                button.setChecked(true);
                selectedIndex = i;
            }
        }
    }

    /** 更新按钮条目的值值域 */
    public void setItemValue(Object[] value) {
        this.values = value;
    }

    /** 根据索引更新按钮背景 */
    public void updateBgByIndex(int index, int resId) {
        CompoundButton_EX button = null;
        // Scans the children rather than indexing directly, so an out-of-range index changes
        // nothing.
        for (int i = 0; i < container.getChildCount(); i++) {
            button = (CompoundButton_EX) container.getChildAt(i);
            if (i == index) {
                button.setBackgroundResourceId(resId);
            }
        }
    }

    /** 根据value更新按钮背景 */
    public void updateBgByValue(Object value, int resId) {
        // Every child whose value equals the given one gets the background, so duplicate values
        // all change.
        CompoundButton_EX button = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            button = (CompoundButton_EX) container.getChildAt(i);
            if (values != null && values.length > i && value.equals(values[i])) {
                button.setBackgroundResourceId(resId);
            }
        }
    }

}
