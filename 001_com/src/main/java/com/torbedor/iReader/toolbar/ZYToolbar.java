/*
 * A Toolbar that can extend itself under the status bar. setImmersive grows its height and top
 * padding by the status-bar height, and dispatchDraw paints that top strip with coverPaint after
 * the children are drawn. Helper methods add extra views with layout params sized to the title
 * bar. setColorFilter tints the navigation icon, title, menu icons and child views in one pass.
 * onThemeChanged reapplies the cover color, tint and background from the theme.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;
import com.torbedor.read.edu.R;

import app.core.StatusBarHelper;

public class ZYToolbar extends Toolbar implements OnThemeChangedListener {
   private boolean immersive;
   private int coverHeight;
   private boolean forceCover;
   private boolean coverEnabled = true;
   private Paint coverPaint;
   private Drawable navigationIcon;

   public ZYToolbar(Context context) {
      super(context);
      initCover(context, null);
   }

   public ZYToolbar(Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      initCover(context, attrs);
   }

   public ZYToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initCover(context, attrs);
   }

   private void initCover(Context context, AttributeSet attrs) {
      coverPaint = new Paint();
      coverPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
   }

   public void addViewWithParams(View view, LayoutParams params) {
      view.setLayoutParams(params);
      addView(view, params);
   }

   public void setCoverEnabled(boolean coverEnabled) {
      this.coverEnabled = coverEnabled;
      invalidate();
   }

   public void setForceCover(boolean forceCover) {
      // This flag is read only in dispatchDraw, so a change shows at the next redraw. It draws the
      // cover even when StatusBarHelper reports immersion off.
      this.forceCover = forceCover;
   }

   /**
    * 在特点位置添加view
    * 最右边，需要指定index
    */
   public void addViewAt(View view, int index) {
      int size = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
      LayoutParams params = new LayoutParams(size, size);
      params.gravity = Gravity.RIGHT;
      view.setLayoutParams(params);
      // addView(view, index) uses the view's own layout params, which is why they are set on the
      // view first. The view becomes a square one title-bar-height on each side, placed at the
      // right.
      addView(view, index);
   }

   /**
    * 在特点位置添加view
    * 最右边，不需要指定index
    */
   public void addCustomView(View view) {
      int size = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
      LayoutParams params = new LayoutParams(size, size);
      params.gravity = Gravity.RIGHT;
      view.setLayoutParams(params);
      addView(view, params);
   }

   /**
    * 在特点位置添加view
    * 最中间，不需要指定index
    */
   public void addViewCentered(View view) {
      int height = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
      // The view is 200dp wide and one title-bar-height tall, centered in the bar.
      LayoutParams lp = new LayoutParams(Util.dipToPixel(getContext(), 200), height);
      lp.gravity = Gravity.CENTER;
      view.setLayoutParams(lp);
      addView(view, lp);
   }

   public void setColorFilter(@ColorInt int color) {
      navigationIcon = getNavigationIcon();
      if (navigationIcon != null) {
         // mutate() keeps this tint from reaching other users of the same drawable state.
         navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      }
      setTitleTextColor(color);
      if (getMenu() != null && getMenu().size() > 0) {
         for (int i = 0; i < getMenu().size(); i++) {
            Drawable drawable = getMenu().getItem(i).getIcon();
            if (drawable != null)
               drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
         }
      }
      // Child TextViews get the color as their text color and ITitlebarMenu children get it as a
      // filter; other children are left unchanged.
      int cnt = getChildCount();
      for (int i = 0; i < cnt; i++) {
         View view = getChildAt(i);
         if (view != null) {
            if (view instanceof TextView)
               ((TextView) view).setTextColor(color);
            else if (view instanceof ITitlebarMenu)
               ((ITitlebarMenu) view).setColorFilter(color);
         }
      }
   }

   public void setCoverColor(int color) {
      coverPaint.setColor(color);
   }

   @Override
   public void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if (coverEnabled && immersive && (StatusBarHelper.isImmersiveEnabled() || forceCover)) {
         // The strip is drawn after super.dispatchDraw, so it lies over the children. It spans the
         // full width and is coverHeight tall, inside the top padding set by setImmersive.
         canvas.drawRect(0, 0, getRight(), coverHeight, coverPaint);
      }
   }

   @Override
   public void onThemeChanged(boolean isNight) {
      coverPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
      int color = ThemeManager.getInstance().getColor(R.color.theme_title_color);
      setColorFilter(color);
      setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
      invalidate();
   }

   /** Puts a view at the end (right) of the bar, beside the menu. */
   public void addMenuView(View view) {
      Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
      addView(view, lp);
   }

   public void setImmersive(boolean immersive) {
      // Returning early on an unchanged value keeps the status-bar height from being added to the
      // height twice.
      if (this.immersive == immersive) {
         return;
      }

      this.immersive = immersive;
      // Layout params must already be set, since lp is dereferenced. Take a 24px status bar:
      // turning on adds 24 to lp.height and pads the top by 24. Turning off first subtracts the
      // stored 24, then adds the new coverHeight of 0.
      ViewGroup.LayoutParams lp = getLayoutParams();
      if (this.immersive) {
          coverHeight = Util.getStatusBarHeight();
      } else {
          lp.height -= coverHeight;
          coverHeight = 0;
      }
      lp.height += coverHeight;
      setPadding(0, coverHeight, 0, 0);
   }
}
