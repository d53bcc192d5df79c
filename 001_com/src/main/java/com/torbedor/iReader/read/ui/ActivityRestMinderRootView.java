/*
 * Centres its children in landscape by padding both sides before the normal measure pass, so the
 * content fills a band 70% of the display width. It does this only when the offered width is
 * larger than the display; otherwise, and in portrait, horizontal padding goes back to zero.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 功能增强，横屏时若被Parent调用measure后的宽度>屏幕宽度，则通过padding来为内部View做居中处理，内容宽度为屏幕宽度的70%
 */
public class ActivityRestMinderRootView extends NightShadowRelativeLayout {

	public ActivityRestMinderRootView(Context context) {
		super(context);
	}

	public ActivityRestMinderRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityRestMinderRootView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (K12Rely.isLandscape()) {// 横屏
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
			if (maxWidth > PluginRely.getDisplayWidth()) {
				// Worked example: an offered width of 2000 on a 1800-wide display gives (2000 -
				// 1260) / 2 = 370 px on each side, leaving 1260 px for content.
				int padding = (maxWidth - (int) (PluginRely.getDisplayWidth() * 0.7f)) / 2;
				// Only the left padding is compared, so setPadding runs only when the value
				// changes; it also sets top and bottom padding to 0.
				if (getPaddingLeft() != padding) {
					setPadding(padding, 0, padding, 0);
				}
			} else {
				if (getPaddingLeft() != 0) {
					setPadding(0, 0, 0, 0);
				}
			}
		} else {// 竖屏
			if (getPaddingLeft() != 0) {
				setPadding(0, 0, 0, 0);
			}
		}
		// Padding is set before super.onMeasure so that children are measured inside the padded
		// width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
