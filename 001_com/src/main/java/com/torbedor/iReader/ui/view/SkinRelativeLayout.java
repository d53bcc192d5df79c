/*
 * A RelativeLayout whose only extra behavior is in onMeasure. When the height spec size equals the
 * display height, it measures with that height minus Util.getMZSmartBarHeight() as an exact size.
 * Any other height spec passes through unchanged. init, called by each constructor, has an empty
 * body.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class SkinRelativeLayout extends RelativeLayout {
    public SkinRelativeLayout(Context context) {
        super(context);

        init(context);
    }

  // When the height fills the whole display, leave out the smart bar height
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int height = MeasureSpec.getSize(heightMeasureSpec);
    if (height == DeviceInfor.DisplayHeight()){
      // This branch drops the incoming spec mode and forces EXACTLY. For example, a 1920 px
      // display with a 144 px bar measures at exactly 1776.
      super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(height-Util.getMZSmartBarHeight(), MeasureSpec.EXACTLY));
    }else{
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  private void init(Context context) {
    }

    public SkinRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public SkinRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }
}
