/*
 * Builds a vertical bar from a 6 dp divider over a 50 dp text button that shows how many items are
 * chosen for deletion. initView creates both children in code, gives the button a light grey
 * pressed background and a three-color text state list, and adds them top to bottom.
 * setDeleteCount later rewrites the label and the enabled state from a count.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ColorUtils;

/**
 * @Description : 下载删除按钮
 *
 */
public class DeleteView extends LinearLayout {

    private View divider;
    private TextView deleteButton;
    /**
     * Kept from construction so setDeleteCount can read string resources.
     */
    private Context context;

    public DeleteView(Context context) {
        this(context, null);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {

        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        // The bar sets its own width to match the parent and its height to wrap content.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        divider = new View(context);
        // The divider height is 6 dp, converted to pixels for this context.
        RelativeLayout.LayoutParams viewParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 6));
        divider.setLayoutParams(viewParam);
        divider.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.local_book_bottom_layer));

        deleteButton = new TextView(context);
        RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 50));
        deleteButton.setLayoutParams(btnParam);
        deleteButton.setGravity(Gravity.CENTER);
        // This label stays only until setDeleteCount is first called.
        deleteButton.setText("删除（6）");
        deleteButton.setTextSize(16f);

        StateListDrawable mDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches. An enabled and pressed button
        // shows light grey. The empty set matches every other case, including disabled, and shows
        // the primary color. Putting the empty set first would hide the pressed color.
        mDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#f3f3f3")));
        mDrawable.addState(new int[]{}, new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
        deleteButton.setBackgroundDrawable(mDrawable);
        // 文字点击颜色
        int clickColor = getResources().getColor(com.apm.applog.R.color.colorAccent);
        // The accent color and two variants derived from it with factors 0.5 and 0.35 are the
        // three colors given to the button's color state list.
        int pressTxtColor = ColorUtils.adjustColor(clickColor, 0.5f);
        int selectTxtColor = ColorUtils.adjustColor(clickColor, 0.35f);
        deleteButton.setTextColor(Util.createColorStateList(clickColor, pressTxtColor, selectTxtColor));
        addView(divider);
        addView(deleteButton);
    }

    public void setDeleteCount(int count){
        // A negative count is ignored and leaves the label and enabled state as they were.
        if (count < 0) {
            return;
        }

        String text;
        // At zero the button shows the plain delete label and is disabled, so it ignores taps and
        // never matches the pressed background, which needs state_enabled.
        if (count == 0) {
            text = context.getString(R.string.download_menu_delete);
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
            // The count fills the placeholder in the download_delete string; for example, 3 gives
            // that string with 3 in place.
            text = String.format(context.getString(R.string.download_delete), count);
        }
        deleteButton.setText(text);
    }

}
