/*
 * Bottom bar for batch editing, inflated from a shared layout that holds a select-all button and a
 * count label; subclasses add more buttons. One listener serves all the buttons, and each button
 * is told apart by the ACTION_ tag set on it.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.read.edu.R;

public class BottomNavigationBaseLayout extends RelativeLayout {
    public static final int ACTION_SELECT_ALL = 1;
    public static final int ACTION_ADD_BOOKMARK = 2;
    public static final int ACTION_DELETE = 3;
    private TextView selectAllView;
    private TextView countView;
    private OnClickListener clickListener;

    public BottomNavigationBaseLayout(Context context) {
        super(context);
        initView(context);
    }

    public BottomNavigationBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Being clickable makes the bar consume taps, so they do not reach views behind it.
        setClickable(true);
        setLongClickable(true);
        inflate(context, R.layout.bottom_navi_common, this);
        countView = (TextView) findViewById(R.id.tv_count);
        selectAllView = (TextView) findViewById(R.id.tv_bottom_select_all);
        selectAllView.setTag(ACTION_SELECT_ALL);
        // clickListener is still null during construction, so a listener only takes effect through
        // setBottomClickListener.
        selectAllView.setOnClickListener(clickListener);
        int color = getResources().getColor(R.color.theme_color_font);
        countView.setTextColor(color);
        setBackgroundResource(R.color.colorPrimary);
    }

    public TextView getSelectAllTextView() {
        return selectAllView;
    }

    public void setBottomClickListener(OnClickListener l) {
        this.clickListener = l;
        selectAllView.setOnClickListener(l);
    }

    public void setCountText(CharSequence text) {
        countView.setText(text);
    }

    public void setSelectText(CharSequence text) {
        selectAllView.setText(text);
    }
}
