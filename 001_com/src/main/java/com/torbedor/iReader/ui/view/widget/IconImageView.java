package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/** An ImageView for icons loaded from the network; the image can fade in when it arrives. */
public class IconImageView extends ImageView {

	public IconImageView(Context context) {
		super(context);
	}

	public IconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap, boolean hasAnim) {
		setImageBitmap(bitmap);
		if (hasAnim) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(300);
			startAnimation(fadeIn);
		}
	}
}
