/*
 * Shows a themed image, using one stored resource id for both the image and the background. The
 * three-argument constructor reads attribute index 3, sets FIT_XY and applies that id as the image
 * through setTheme. The one-argument constructor reads no attributes and leaves the id at 0.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ImageView_TH extends ImageView {
	/**
	 * Shared by both setters, so whichever of them ran last decides what setTheme later shows as
	 * the image.
	 */
	private int mBackGroundId;

	public ImageView_TH(Context context) {
		super(context);
	}

	public ImageView_TH(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageView_TH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.r2,
				0, 0);

		mBackGroundId = a.getResourceId(3, 0);
		
		setScaleType(ScaleType.FIT_XY);
		setTheme();
		a.recycle();
	}

	/**
	 * When the skin is not the default, uses the theme's drawable if it has one and otherwise the
	 * plain resource. Failures are logged with the id and not rethrown.
	 */
	private void setThemeBG() {
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance()
					.getGeneralConfig().mReaderSkin)) {
				Drawable bg = APP.mITheme.theme(mBackGroundId);
				if (bg == null) {
					super.setBackgroundResource(mBackGroundId);
				} else {
					setBackgroundDrawable(bg);
				}
			} else {
				super.setBackgroundResource(mBackGroundId);
			}
		} catch (Exception e) {
			LOG.E("LOG", "theme compoundButton theme error:" + mBackGroundId);
		}
	}

	@Override
	public void setBackgroundResource(int resid) {
		mBackGroundId = resid;
		setThemeBG();
	}

	@Override
	public void setImageResource(int resid) {
		// Replaces the stored id and shows it as the image through the theme lookup.
		mBackGroundId = resid;
		setTheme();
	}

	/**
	 * 设置主题
	 */
	public void setTheme() {
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance()
					.getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(mBackGroundId);
				if (drawable == null) {
					super.setImageResource(mBackGroundId);
				} else {
					setImageDrawable(drawable);
				}
			} else {
				super.setImageResource(mBackGroundId);
			}
		} catch (Exception e) {
			LOG.E("LOG", "theme compoundButton theme error:" + mBackGroundId);
		}
	}

}
