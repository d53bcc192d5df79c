/*
 * Builds a vertical pay prompt for a cartoon chapter in code: a one-line title, a description and
 * a single button inside a button row. bindData stores the SaleListener that receives button taps.
 * It then fills the texts from a ChargeResponse, choosing between an error message and the
 * standard fee text, and writes the chosen status back into that response. updateOrientation
 * rearranges margins and the button row for portrait or landscape, but only while the view is
 * visible.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ChargeResponse;
import app.core.StringUtil;

/**
 * DESC： 漫画付费阅读页 <br/>
 */

public class CartoonSaleView extends LinearLayout {
    /**
     * The display size, captured once at construction; the landscape layout swaps the two values.
     */
    private int screenHeight;
    private int screenWidth;
    private boolean portrait = true;

    private TextView titleText;
    private TextView descText;
    private TextView vipButton;
    private LinearLayout buttonLayout;
    /**
     * The object passed to setLayoutParams at construction; updateOrientation changes its width
     * and height in place.
     */
    private ViewGroup.LayoutParams screenParams;

    private SaleListener listener;

    public CartoonSaleView(Context context) {
        // Both shorter constructors chain to the three-argument one, so initViews runs once per
        // instance.
        this(context, null);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CartoonSaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Read only at construction, so a later change to the display size is not picked up.
        screenWidth = DeviceInfor.DisplayWidth();
        screenHeight = DeviceInfor.DisplayHeight();
        screenParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        ViewGroup.LayoutParams listParams = screenParams;

        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(listParams);

        titleText = new TextView(getContext());
        titleText.setTextColor(getResources().getColor(R.color.colorPrimary));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setLines(1);
        // A fixed 260dp width, one line and END ellipsizing cut long chapter names short with an
        // ellipsis.
        LinearLayout.LayoutParams titleLayoutParams = new LayoutParams(Util.dipToPixel(getResources(), 260), ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(titleLayoutParams);

        descText = new TextView(getContext());
        descText.setTextColor(getResources().getColor(R.color.color_A6FCFCFC));
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams descLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginPadding = Util.dipToPixel(getResources(), 16);
        descLayoutParams.topMargin = marginPadding;
        descLayoutParams.leftMargin = marginPadding;
        descLayoutParams.rightMargin = marginPadding;
        descText.setGravity(Gravity.CENTER_HORIZONTAL);
        descText.setLayoutParams(descLayoutParams);
        descText.setText(getResources().getString(R.string.cartoon_fee_page));

        vipButton = new TextView(getContext());
        vipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_shape_ring_blue));
        vipButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vipButtonParams = new LayoutParams(
                Util.dipToPixel(getResources(), 224),
                Util.dipToPixel(getResources(), 34));
        vipButton.setLayoutParams(vipButtonParams);
        vipButton.setTextColor(getResources().getColor(R.color.fcfcfc));
        vipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        vipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before bindData has set a listener are ignored.
                if (CartoonSaleView.getListener(CartoonSaleView.this) != null) {
                    getListener(CartoonSaleView.this).onVipClick();
                }
            }
        });
        vipButton.setText(getResources().getString(R.string.cartoon_fee_vip));

        buttonLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams buttonParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonLayout.setLayoutParams(buttonParams);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.addView(vipButton);

        addView(titleText);
        addView(descText);
        addView(buttonLayout);

        // Applies the portrait layout at construction; it takes effect only if the view is visible
        // at that moment.
        updateOrientation(true);
    }

    public static SaleListener getListener(CartoonSaleView cartoonSaleView) {
        return cartoonSaleView.listener;
    }

    public void updateOrientation(boolean portrait) {
        // A hidden view keeps its previous arrangement, so callers must make it visible before
        // this call for the change to apply.
        if (buttonLayout == null || getVisibility() != VISIBLE) {
            return;
        }
        this.portrait = portrait;
        LinearLayout.LayoutParams titleParams = (LayoutParams) titleText.getLayoutParams();
        LinearLayout.LayoutParams descParams = (LayoutParams) descText.getLayoutParams();
        LinearLayout.LayoutParams vipButtonParams = (LayoutParams) vipButton.getLayoutParams();
        if (this.portrait) {
            screenParams.width = screenWidth;
            screenParams.height = screenHeight;
            titleParams.topMargin = 0;
            // Portrait: content centred on both axes, a 110dp gap below the description, and a
            // vertical button row.
            descParams.bottomMargin = Util.dipToPixel(getResources(), 110);
            setGravity(Gravity.CENTER);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            vipButtonParams.rightMargin = 0;
        } else {
            // Landscape: width and height swap, the title and description get 90dp margins,
            // content is centred only horizontally, the row runs horizontally, and the button gets
            // a 33dp right margin.
            screenParams.width = screenHeight;
            screenParams.height = screenWidth;
            titleParams.topMargin = Util.dipToPixel(getResources(), 90);
            descParams.bottomMargin = Util.dipToPixel(getResources(), 90);
            setGravity(Gravity.CENTER_HORIZONTAL);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            vipButtonParams.rightMargin = Util.dipToPixel(getResources(), 33);
        }
        // The edited params are set again so the children take the new margins; requestLayout then
        // applies them.
        titleText.setLayoutParams(titleParams);
        descText.setLayoutParams(descParams);
        vipButton.setLayoutParams(vipButtonParams);
        requestLayout();
        invalidate();
    }

    public void bindData(SaleListener listener, ChargeResponse chargeResponse) {
        // The listener is stored before the texts are filled. chargeResponse must not be null,
        // because updateText reads it directly.
        this.listener = listener;
        updateText(chargeResponse);
    }

    public void updateText(ChargeResponse chargeResponse) {
        // title text
        titleText.setText(TextUtils.isEmpty(chargeResponse.chapterName) ? "" : chargeResponse.chapterName);
        // desc vip text
        if (chargeResponse.status != 0) {
            vipButton.setText(getResources().getString(R.string.drm_error_dialog_single_btn));
            descText.setText(chargeResponse.desc);
        } else if (PluginRely.isLoginSuccess() &&
                SPHelperTemp.getInstance().getLong(Account.getInstance().getUserName() + "vtim", -1) > Util.getServerTimeOrPhoneTime()) {
            // The response is changed in place, so later readers of this object see the new status
            // and desc.
            chargeResponse.status = 9527;
            // An empty desc is replaced by a fixed default message.
            chargeResponse.desc = StringUtil.isEmpty(chargeResponse.desc) ? "抱歉，当前书籍已不在书库，无法继续阅读" : chargeResponse.desc;
            vipButton.setText(getResources().getString(R.string.drm_error_dialog_single_btn));
            descText.setText(chargeResponse.desc);
        } else {
            // Resetting status to 0 marks the standard paid case; the button and description use
            // the fee strings.
            chargeResponse.status = 0;
            vipButton.setText(getResources().getString(R.string.cartoon_fee_vip));
            descText.setText(getResources().getString(R.string.cartoon_fee_page));
        }
    }

    public interface SaleListener {
        void onVipClick();
    }
}
