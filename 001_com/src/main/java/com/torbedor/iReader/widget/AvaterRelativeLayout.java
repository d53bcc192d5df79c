/*
 * Builds a square, circular avatar button for a title bar: a rounded image fills the layout, and a
 * small red dot is pinned to the top-right and starts hidden. All four constructors run the same
 * setup, and a click opens the mine page through PageRouter.
 */
package com.torbedor.iReader.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedImageView;
import com.torbedor.read.edu.R;

import app.core.PageRouter;

public class AvaterRelativeLayout extends RelativeLayout {

    public RoundedImageView avatar;
    public View redDot;

    public AvaterRelativeLayout(Context context) {
        super(context);
        initView(context);
    }

    private void initView(final Context context) {
        avatar = new RoundedImageView(context);
        avatar.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams avatarLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(avatar, avatarLp);
        redDot = new View(context);
        redDot.setBackgroundResource(R.drawable.shape_avater_red_point);
        // The dot is 6 dp square; INVISIBLE keeps it laid out, so callers only need setVisibility
        // to show it.
        LayoutParams redDotLp = new LayoutParams(Util.dipToPixel2(context,6), Util.dipToPixel2(context,6));
        redDotLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(redDot, redDotLp);
        redDot.setVisibility(View.INVISIBLE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps in quick succession are ignored.
                if(Util.inQuickClick()){
                    return;
                }
                // The context given to the constructor must be an Activity, because it is cast
                // here when the click fires.
                PageRouter.openUrlCore(true, (Activity) context, PageRouter.pluginUrl("pluginwebdiff_k12mine") + "/MineFragment", null, -1, true);
            }
        });
        // Gives the layout the same dimension for width and height, and a radius of half that
        // width then makes the image a circle.
        setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_avater_width), getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_avater_width)));
        avatar.setCornerRadius(getLayoutParams().width / 2);
    }

    public AvaterRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AvaterRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvaterRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }
}
