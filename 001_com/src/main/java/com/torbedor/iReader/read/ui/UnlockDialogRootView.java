/*
 * Root view of the unlock dialog that limits its own size and adjusts the font of its reminder
 * text before measuring its children. In landscape the width is capped at 60% of the display
 * width, and otherwise at the full display width. On non-tablets the reminder text is made smaller
 * so that eleven characters fit in two-thirds of the measured width.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 解锁弹窗最外层View
 */

public class UnlockDialogRootView extends NightShadowRelativeLayout {

    private TextView remindTipsView;
    public UnlockDialogRootView(Context context) {
        super(context);
    }

    public UnlockDialogRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UnlockDialogRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = K12Rely.isLandscape() ? (int) (DeviceInfor.DisplayWidth() * 0.6) : DeviceInfor.DisplayWidth();
        // Both height limits are computed from the display width: 80% of it in landscape, and all
        // of it otherwise.
        int maxHeight = K12Rely.isLandscape() ? (int) (DeviceInfor.DisplayWidth() * 0.8) : DeviceInfor.DisplayWidth();
        if (width > maxWidth) {
            // AT_MOST lets the dialog be smaller than the cap but never wider.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        if (height > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        //phone端字数太多，自适应文字大小
        if(!Util.isTabletDevice()){
            if(remindTipsView == null)
                remindTipsView = (TextView) findViewById(R.id.remind_tips_tv);
            float textSize = Util.sp2px(getContext(),14);
            // The size is 14 sp unless eleven characters would exceed 66% of the width. For
            // example, at 600 px wide the cap is 396/11 = 36 px, so 42 px (14 sp at density 3)
            // becomes 36 px.
            if(textSize*11.0f>MeasureSpec.getSize(widthMeasureSpec)*0.66f){
                textSize = MeasureSpec.getSize(widthMeasureSpec)*0.66f/11.0f;
            }
            int intTextSize = (int) textSize;
            int originTextSize = (int) remindTipsView.getTextSize();
            // Comparing whole-pixel sizes avoids calling setTextSize again during measure when the
            // size has not changed.
            if(originTextSize!=intTextSize){
                remindTipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
