/*
 * Drives a collapsing-header effect for a list: as the list scrolls, it fades a bound toolbar's
 * background and a title view in, shrinks an optional head icon and shifts the head view. Callers
 * wire it up with setHeadView and bindToolbar, plus optional setHeadIconView and
 * setOnHeadOffsetChangedListener; until the toolbar, its background and the head view are all set,
 * scroll events are ignored. onScrollChanged caches the first visible child's position, top and
 * height in itemInfoMap and computes a 0..1 progress from how far the head has scrolled. It passes
 * that progress to applyProgress, which alone updates the toolbar and title views.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.FloatRange;
import androidx.collection.ArrayMap;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.StatusBarHelper;

public class CustomListView extends ListView implements OnThemeChangedListener {

    /**
     * Last header progress in 0..1, written only by onScrollChanged; onThemeChanged reuses it to
     * restore the paint alpha.
     */
    private float progress = 0f;
    private ZYToolbar toolbar;
    private View titleView;
    private View headView;
    public int statusHeight;
    private Drawable themeDrawable;
    private Bitmap themeBitmap;
    private int themeColor;
    private int headCoverColor;
    private boolean supportFontStatusColor;
    private Drawable themeBackground;
    private Paint paint;
    /**
     * Geometry cache keyed by adapter position; an entry is created the first time that position
     * becomes the first visible child and is updated on later scrolls.
     */
    private ArrayMap<Integer, ItemInfo> itemInfoMap = new ArrayMap<>();
    /**
     * Entry for the position that was first visible on the previous scroll event; null until the
     * first scroll, which only records it.
     */
    private ItemInfo firstItem;
    private OnHeadOffsetChangedListener onHeadOffsetChangedListener;
    private View headIconView;
    private int titleColor;

    public CustomListView(Context context) {
        super(context);
        initView();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        paint = new Paint();
        // A ColorDrawable is copied into a fresh instance so the alpha changes made in
        // applyProgress act on this view's own drawable; other drawable types are used as
        // returned.
        if (ThemeUtil.getThemeBackground() instanceof ColorDrawable) {
            themeBackground = new ColorDrawable(((ColorDrawable) ThemeUtil.getThemeBackground()).getColor());
        } else {
            themeBackground = ThemeUtil.getThemeBackground();
        }
        headCoverColor = ThemeManager.getInstance().getColor(R.color.theme_statusbar_background_color);
        headCoverColor = StatusBarHelper.isStatusBarColorSupported() ? headCoverColor : Color.parseColor("#66000000");
        titleColor = ThemeManager.getInstance().getColor(R.color.theme_title_color);
    }

    /**
     * Returns the pixel distance between two cached items, positive when item1 has the lower
     * position and negative otherwise. It adds the gap from the bottom of the lower-positioned
     * item to the top of the other, one divider, and height plus divider for each cached position
     * in between (uncached ones add nothing). Example: old first item at position 2 with top -50
     * and height 100, new one at position 3 with top -10, divider 1: (-50+100)-(-10)+1 = 61,
     * returned as -61.
     */
    private int computeOffsetBetween(ItemInfo item1, ItemInfo item2) {
        int position1 = item1.position;
        int position2 = item2.position;
        int direction = 1;
        if (position1 > position2) {
            direction = -1;
            int tmp = position1;
            position1 = position2;
            position2 = tmp;
        }
        int off = 0;
        ItemInfo item = itemInfoMap.get(position1);
        ItemInfo nextItem = itemInfoMap.get(position2);
        off += (item.top + item.height) - nextItem.top;
        off += getDividerHeight();
        for (int i = position1 + 1; i < position2; i++) {
            ItemInfo info = itemInfoMap.get(i);
            if (info != null) {
                off += info.height + getDividerHeight();
            }
        }
        return off * direction;
    }

    /**
     * 0-1
     */
    public void applyProgress(@FloatRange(from = 0.0f, to = 1.0f) float progress) {
        LOG.I("resetTitle", " progress" + progress);
        // Toolbar effects run only when a toolbar with a background is bound; alpha maps progress
        // 0..1 to 0..255, and the listener hears true as soon as progress is above zero.
        if (null != toolbar && null != toolbar.getBackground()) {
            toolbar.getBackground().setAlpha((int) (progress * 255));
            // The tint is whatever Util.getColor returns for this progress between white and the
            // theme title color.
            toolbar.setColorFilter(Util.getColor(progress, Color.WHITE, titleColor));
            toolbar.setCoverEnabled(progress > 0);

            if (null != onHeadOffsetChangedListener) {
                onHeadOffsetChangedListener.onOffsetChanged(progress > 0);
            }
        }
        if (null != titleView) {
            titleView.setAlpha(progress);
        }
    }

    /**
     * Either argument may be null; the toolbar gets this view's theme background, and
     * applyProgress(0) then starts toolbar and title fully transparent.
     */
    public void bindToolbar(ZYToolbar church, View titleView) {
        this.toolbar = church;
        this.titleView = titleView;
        if (null != this.toolbar) {
            this.toolbar.setBackgroundDrawable(themeBackground);
        }
        applyProgress(0);
    }

    /**
     * Replays the scroll handler with the current offsets as both new and old, so the header state
     * is recomputed without an actual scroll.
     */
    public void refreshScrollState() {
        int l = getScrollX();
        int t = getScrollY();
        onScrollChanged(l, t, l, t);
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Nothing to animate until toolbar, toolbar background and head view are all set, or while
        // the list has no children.
        if (toolbar == null || toolbar.getBackground() == null || headView == null) {
            return;
        }
        if (getChildCount() == 0) {
            return;
        }
        final int childPos = getFirstVisiblePosition();
        View firstChildView = getChildAt(0);
        if (null == firstChildView)
            return;
        int scrollOffset = 0;
        if (firstItem != null && childPos == firstItem.position) {// 当前位置没发生变化
            scrollOffset = firstChildView.getTop() - firstItem.top;
        }

        ItemInfo currentItem = itemInfoMap.get(childPos);
        if (currentItem == null) {
            currentItem = new ItemInfo();
            itemInfoMap.put(childPos, currentItem);
        }
        currentItem.position = childPos;
        currentItem.height = firstChildView.getMeasuredHeight();
        currentItem.top = firstChildView.getTop();
        // The first event only records a baseline and resets the header to transparent.
        if (firstItem == null) {// 第一次滚动
            firstItem = currentItem;
            applyProgress(0);
            return;
        } else if (childPos != firstItem.position) {// 从这个位置改变滚动了
            int off = computeOffsetBetween(currentItem, firstItem);
            scrollOffset = off;
            firstItem = currentItem;
        }

        // The effect applies only while position 0 is first visible and less than the head view's
        // height has scrolled off; beyond that the last applied state stays.
        if (childPos == 0 && -currentItem.top < headView.getMeasuredHeight()) {
            int scrollViewTop = -currentItem.top;
            int headViewTop = headView.getMeasuredHeight();
            // 根据滚动距离, 计算透明度
            float alpha = (float) Math.abs(scrollViewTop) / headViewTop;
            // Example: head 400 px, toolbar 100 px, top -150: alpha is 150/400 = 0.375, the head
            // view is translated down by 90% of the scroll (135 px) and the icon scales to 0.625.
            headView.setTranslationY((int) (-currentItem.top * 0.9f));
            if (null != headIconView) {
                headIconView.setScaleX(1 - alpha);
                headIconView.setScaleY(1 - alpha);
                // Integer division: with top -150 the icon moves up 75 px.
                headIconView.setTranslationY(currentItem.top / 2);
            }
            // Progress reaches 1 once the scroll equals head height minus toolbar height
            // (150/(400-100) = 0.5 in the example) and is capped there.
            progress = Math.min((float) (scrollViewTop) / (headView.getMeasuredHeight() - toolbar.getMeasuredHeight()), 1.0f);
            paint.setAlpha((int) (progress * 255));
            applyProgress(progress);
        }
    }

    /**
     * Re-reads the theme background and title color and keeps the paint alpha in step with
     * progress; the new titleColor is used on the next applyProgress call.
     */
    @Override
    public void onThemeChanged(boolean isNight) {
        themeDrawable = ThemeUtil.getThemeBackground();
        if (themeDrawable instanceof BitmapDrawable) {
            themeBitmap = ((BitmapDrawable) themeDrawable).getBitmap();
        } else {
            themeColor = ThemeManager.getInstance().getColor(R.color.theme_color);
        }
        if (null != paint) {
            paint.setAlpha((int) (progress * 255));
        }
        titleColor = ThemeManager.getInstance().getColor(R.color.theme_title_color);
    }

    public void setHeadCoverColor(int headCoverColor) {
        this.headCoverColor = headCoverColor;
    }

    public void setHeadIconView(View headIconView) {
        this.headIconView = headIconView;
    }

    public void setHeadView(View headView) {
        this.headView = headView;
    }

    public void setOnHeadOffsetChangedListener(OnHeadOffsetChangedListener listener) {
        this.onHeadOffsetChangedListener = listener;
    }

    public void setStatusHeight(int statusHeight) {
        this.statusHeight = statusHeight;
    }

    public void setSupportFontStatusColor(boolean supportFontStatusColor) {
        this.supportFontStatusColor = supportFontStatusColor;
    }

    /**
     * Snapshot of a list item taken when it was the first visible child: adapter position, top in
     * list coordinates and measured height.
     */
    public static class ItemInfo {
        public int position;
        public int top;
        public int height;
    }

    /**
     * Called from applyProgress with whether progress is above zero, the same condition that
     * enables the toolbar cover.
     */
    public interface OnHeadOffsetChangedListener {
        void onOffsetChanged(boolean isShow);
    }
}
