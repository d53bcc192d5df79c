/*
 * An ImageView whose image and background resource ids, read from XML or set later, are swapped
 * for the current skin's drawables when a non-default reader skin is active. Both setters remember
 * the last nonzero id, so applyResources can re-run the lookup after the skin changes. A zero id
 * is ignored and leaves the previous resource in place.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class ImageView_EX_TH extends ImageView {

	private int	imageResId		= 0;
	private int	backgroundResId	= 0;

	public ImageView_EX_TH(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.r2);
		// Indexes 3 and 2 of the styleable array supply the background and image ids; absent
		// values leave the fields at 0, which the setters below skip.
		if (a.hasValue(3)) {
			backgroundResId = a.getResourceId(3, 0);
		}
		if (a.hasValue(2)) {
			imageResId = a.getResourceId(2, 0);
		}
		a.recycle();

		setImageResource(imageResId);
		setBackgroundResource(backgroundResId);
	}

	public void applyResources() {
		setBackgroundResource(backgroundResId);
		setImageResource(imageResId);
	}

	@Override
	public void setBackgroundResource(int resid) {
		if (resid == 0) {
			return;
		}

		backgroundResId = resid;
		// A themed drawable is used only when the skin is not the default and the theme returns
		// one; a null drawable or any exception falls through to the plain resource.
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(resid);
				if (null != drawable) {
					super.setBackgroundDrawable(drawable);
					return;
				}
			}
		} catch (Exception e) {
		}
		super.setBackgroundResource(resid);
	}

	@Override
	public void setImageResource(int resid) {
		if (resid == 0) {
			return;
		}

		imageResId = resid;

		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(resid);
				if (null != drawable) {
					super.setImageDrawable(drawable);
					return;
				}
			}
		} catch (Exception e) {
		}
		super.setImageResource(resid);
	}
}
