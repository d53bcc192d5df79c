/*
 * On phones held in landscape (tablets never), this layout gives itself 20dp side margins and a
 * 6dp bottom margin, and gives the code row, phone input and submit button 20dp side margins.
 * onFinishInflate looks up those children and applies the rule once. onConfigurationChanged
 * applies it again on rotation, and onMeasure applies it on every measure pass. Both depend on the
 * child fields, which stay null until inflation has finished. onMeasure also lowers the
 * container's top margin and sets both titles' top margins so the content fits the measured
 * height.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 登陆界面 横屏RelativeLayout
 *
 */
public class LoginLandscapeContainerLayout extends RelativeLayout {

    /**
     * Set in onFinishInflate; the later overrides read them without null checks.
     */
    public View phoneLoginTitle;
    public View otherLoginTitle;
    public View pcodeLayout;
    public View phoneNumInput;
    public View submitButton;

    public LoginLandscapeContainerLayout(Context context) {
        super(context);
    }

    public LoginLandscapeContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginLandscapeContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoginLandscapeContainerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Tablets and portrait keep their inflated margins.
        if (Util.isTabletDevice() || !Util.isLandscape(newConfig))
            return;

        // Inside this class LayoutParams is RelativeLayout.LayoutParams, so the container's own
        // margins change only when its parent supplies that type.
        if (getLayoutParams() instanceof LayoutParams) {
            LayoutParams params = (LayoutParams) getLayoutParams();
            params.rightMargin = Util.dipToPixel2(20);
            params.leftMargin = Util.dipToPixel2(20);
            params.bottomMargin = Util.dipToPixel2(6);
        }

        // The margins are changed in place with no setLayoutParams call, so they apply only once a
        // later measure or layout reads them.
        MarginLayoutParams pcodeParams = (MarginLayoutParams) pcodeLayout.getLayoutParams();

        pcodeParams.rightMargin = pcodeParams.leftMargin = Util.dipToPixel2(20);

        MarginLayoutParams inputParams = (MarginLayoutParams) phoneNumInput.getLayoutParams();
        inputParams.rightMargin = inputParams.leftMargin = Util.dipToPixel2(20);

        MarginLayoutParams buttonParams = (MarginLayoutParams) submitButton.getLayoutParams();
        buttonParams.rightMargin = buttonParams.leftMargin = Util.dipToPixel2(20);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        phoneLoginTitle = findViewById(R.id.title_login_phone);
        otherLoginTitle = findViewById(R.id.title_login_other);
        // These casts throw ClassCastException at inflate time if an id belongs to another view
        // type.
        pcodeLayout = (RelativeLayout) findViewById(R.id.rl_pcode);
        phoneNumInput = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_name);
        submitButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);
        // The same landscape-phone rule as onConfigurationChanged, applied at inflate so the first
        // layout already uses it.
        if (!Util.isTabletDevice() && Util.isLandscape(getContext())) {

            if (getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) getLayoutParams();
                params.rightMargin = Util.dipToPixel2(20);
                params.leftMargin = Util.dipToPixel2(20);
                params.bottomMargin = Util.dipToPixel2(6);
            }

            MarginLayoutParams pcodeParams = (MarginLayoutParams) pcodeLayout.getLayoutParams();
            pcodeParams.rightMargin = pcodeParams.leftMargin = Util.dipToPixel2(20);
            pcodeLayout.setLayoutParams(pcodeParams);

            MarginLayoutParams inputParams = (MarginLayoutParams) phoneNumInput.getLayoutParams();
            inputParams.rightMargin = inputParams.leftMargin = Util.dipToPixel2(20);
            phoneNumInput.setLayoutParams(inputParams);

            MarginLayoutParams buttonParams = (MarginLayoutParams) submitButton.getLayoutParams();
            buttonParams.rightMargin = buttonParams.leftMargin = Util.dipToPixel2(20);
            submitButton.setLayoutParams(buttonParams);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A fixed 252dp is subtracted from the measured height in both formulas below.
        int mitTop = Util.dipToPixel(getContext(), 252);

        int h = getMeasuredHeight();
        // Unlike the guarded blocks, this cast is unchecked, so the parent must give
        // RelativeLayout params.
        LayoutParams params = (LayoutParams) getLayoutParams();
        int t = params.topMargin;

        if (!Util.isTabletDevice() && Util.isLandscape(getContext())) {
            params.rightMargin = Util.dipToPixel2(20);
            params.leftMargin = Util.dipToPixel2(20);
            params.bottomMargin = Util.dipToPixel2(6);
        }

        int titleFontSize = getContext().getResources().getDimensionPixelOffset(R.dimen.text_size_login_horiz_title);

        int marginTop = getResources().getDimensionPixelOffset(R.dimen.margin_top_login_title_horiz);

        // Half of the height left over after the 252dp, clamped between 3dp and the title margin
        // from resources. For example, with 40px left over and a 30px resource margin the result
        // is min(30, 20) = 20px. A negative leftover falls to the 3dp floor.
        int titleMarginTop = Math.max(Util.dipToPixel(getContext(), 3), Math.min(marginTop, (h - mitTop) / 2));

        int buttonBottom = Util.dipToPixel(getContext(), 3);

        // The smaller of the current top margin and the room left after the title margin, 3dp, the
        // title text size and the 252dp. The result is floored at 15dp plus the status bar height.
        // For example, h=600, title margin 20, 3dp=6, size 40 and 252dp=500 leave 34. With t=100
        // that is 34, and a floor of 60 lifts it to 60.
        int newTop = Math.max(Util.dipToPixel2(getContext(), 15) + Util.getStatusBarHeight(), Math.min(h - titleMarginTop - buttonBottom - titleFontSize - mitTop, t));

        // newTop can never exceed t, so this only ever shrinks the margin. The submit button's
        // params are cast to LinearLayout.LayoutParams, so its parent must be a LinearLayout.
        if (newTop < params.topMargin) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(R.id.account_block_phonenum_login_submit).getLayoutParams();
            layoutParams.topMargin = Util.dipToPixel2(10);
            params.topMargin = newTop;
            params.leftMargin = Util.dipToPixel2(20);
            params.rightMargin = Util.dipToPixel2(20);
            // setLayoutParams requests another layout, so onMeasure will run again with the
            // reduced margin as t.
            setLayoutParams(params);
        }

        LayoutParams itemParams = (LayoutParams) phoneLoginTitle.getLayoutParams();
        // Layout params are reassigned only when the value changes, which avoids a layout request
        // on every measure. The other title is updated only under the phone title's check.
        if (itemParams.topMargin != titleMarginTop) {
            itemParams.topMargin = titleMarginTop;
            phoneLoginTitle.setLayoutParams(itemParams);

            itemParams = (LayoutParams) otherLoginTitle.getLayoutParams();
            itemParams.topMargin = titleMarginTop;
            otherLoginTitle.setLayoutParams(itemParams);
        }
    }
}
