/*
 * A RelativeLayout whose background resource id comes from index 3 of the styleable array or from
 * setBackgroundResourceId, and is resolved through the current reader skin by applyTheme. Under a
 * non-default skin with a nonzero id, the theme's drawable is used, or the plain resource if the
 * theme has none. Otherwise the background is cleared and the plain resource applied.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ThemeRelativeLayout extends RelativeLayout {

	private int	backgroundResId	= 0;

	public ThemeRelativeLayout(Context context) {
		this(context, null);
	}

	public ThemeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.r2, defStyle, 0);
		backgroundResId = a.getResourceId(3, 0);
		applyTheme();
		a.recycle();
	}

	public void applyTheme() {
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				if (0 != backgroundResId) {
					Drawable drawable = APP.mITheme.theme(backgroundResId);
					if (null != drawable) {
						setBackgroundDrawable(drawable);
					} else {
						setBackgroundResource(backgroundResId);
					}
					return;
				}
			}
			// Clearing first removes any drawable left over from an earlier themed skin before the
			// default resource is set.
			setBackgroundDrawable(null);
			setBackgroundResource(backgroundResId);
		} catch (Exception e) {
			LOG.E("LOG", "theme RelativeLayout error:" + backgroundResId);
		}
	}

	public void setBackgroundResourceId(int backgroundResId) {
		this.backgroundResId = backgroundResId;
		applyTheme();
	}
}
