/*
 * Lays out a horizontal row of floating buttons, one per ReadingPendantInfo, each loading its icon
 * through VolleyLoader. open and close post staggered show or hide calls 50ms apart on a Handler.
 * After the last button they flip the expanded flag and notify the toggle listener. Button clicks
 * reach the item listener only when clicks are enabled and no open or close sequence is pending.
 */
package com.torbedor.iReader.operate.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.ReadingPendantInfo;

public class FloatingActionMenu extends LinearLayout implements View.OnClickListener {
    public static final int MODE_FORWARD = 0;
    public static final int MODE_REVERSE = 1;
    public static final int MODE_FORWARD_ALT = 2;
    public static final int MODE_REVERSE_ALT = 3;
    private static final int BUTTON_WIDTH_DP = 54;
    private static final int BUTTON_HEIGHT_DP = 54;
    private static final int BUTTON_MARGIN_DP = 5;
    private static final int ITEM_DELAY_MS = 50;
    public List<ReadingPendantInfo> items;
    private boolean expanded;
    private ItemClickListener itemClickListener;
    private MenuToggleListener menuToggleListener;
    private int animationMode;
    private Handler handler;
    /**
     * Set to false while an open or close sequence is pending and back to true when its final
     * runnable runs; isClickable requires it.
     */
    private boolean animating = true;
    private boolean clickEnabled = true;

    public FloatingActionMenu(Context context) {
        this(context,null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        initialize();
    }

    private int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }
    /**
     * create view
     */
    private View createButton(final ReadingPendantInfo item){
        // Each button starts with a default icon and INVISIBLE, so it appears only when open shows
        // it.
        final FloatingActionButton button = new FloatingActionButton(getContext());
        button.setImageResource(R.drawable.pendant_default_icon);
        // icon url
        final String url = item.imageIcon;
        // cache key derived from url
        final String key = PATH.getCacheDir() + url.hashCode();
        // The key is stored on the button before the request, so the response is applied only when
        // its cache key matches this tag.
        button.setTag(R.id.bitmap_str_key,key);
        VolleyLoader.getInstance().get(url,key, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley volleyError) {
                LOG.i(volleyError.toString());
            }

            @Override
            public void onResponse(ImageContainer imageContainer, boolean isIDLE) {
                // An invalid bitmap is ignored and the default icon stays.
                if(BitmapUtil.isBitmapInvalid(imageContainer.mBitmap)){
                    return;
                }
                Object tag = button.getTag(R.id.bitmap_str_key);
                if(imageContainer.mCacheKey.equals(tag)) {
                    button.setImageBitmap(imageContainer.mBitmap);
                }
            }
        });
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(this);
        // The plain tag holds the item, so an ItemClickListener can read it from the clicked
        // button.
        button.setTag(item);
        return button;
    }

    private void scheduleHide(final FloatingActionButton button, final int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs only while the menu is still marked expanded; expanded turns false only
                // after the whole close sequence.
                if (isExpanded()) {
                    button.hide();
                }
            }
        }, delay);
    }

    private void initialize() {
        //子控件水平排成一排
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Created on the constructing thread, so all staggered runnables run on that thread.
        handler = new Handler();
        animationMode = FloatingActionMenu.MODE_REVERSE;
        items = new ArrayList<>();
    }

    /**
     * FORWARD and REVERSE insert each new button at index 0, reversing list order; the ALT modes
     * append in list order. Any other mode leaves the row empty.
     */
    private void rebuildButtons(){
        removeAllViews();
        if(items != null && !items.isEmpty()){
            for (int i = 0; i < items.size(); i++) {
                ReadingPendantInfo item = items.get(i);
                View newButton = createButton(item);
                if (getAnimationMode() == FloatingActionMenu.MODE_FORWARD
                        || getAnimationMode() == FloatingActionMenu.MODE_REVERSE) {
                    addView(newButton, 0, getFloatingActionButtonParams());
                } else if (getAnimationMode() == FloatingActionMenu.MODE_FORWARD_ALT || getAnimationMode() == FloatingActionMenu.MODE_REVERSE_ALT) {
                    addView(newButton, getFloatingActionButtonParams());
                }
            }
        }
    }

    private LayoutParams getFloatingActionButtonParams() {
        int height = dpToPx(getContext(), BUTTON_HEIGHT_DP);
        int width = dpToPx(getContext(), BUTTON_WIDTH_DP);
        int margin = dpToPx(getContext(), BUTTON_MARGIN_DP);
        LayoutParams params = new LayoutParams(width,height);
        params.setMargins(margin,0,margin,0);
        return params;
    }

    /**
     * expanded stays false until open's final runnable, so every show posted by one open call
     * runs.
     */
    private void scheduleShow(final FloatingActionButton button, final int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isExpanded()) {
                    button.show();
                }
            }
        }, delay);
    }
    /**
     * Does nothing unless expanded. FORWARD modes hide children first to last, REVERSE modes last
     * to first. Items A,B,C in the default REVERSE mode give children C,B,A, hidden A, then B,
     * then C.
     */
    public void close() {
        if (!isExpanded()) {
            return;
        }
        animating = false;
		int delay = 0;
        int index = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            int position;
            if (getAnimationMode() == FloatingActionMenu.MODE_FORWARD
                    || getAnimationMode() == FloatingActionMenu.MODE_FORWARD_ALT) {
                position = i;
            } else if (getAnimationMode() == FloatingActionMenu.MODE_REVERSE
                    || getAnimationMode()== FloatingActionMenu.MODE_REVERSE_ALT) {
                position = childCount - 1 - i;
            } else {
                position = 0;
            }
            View view = getChildAt(position);
            if ((view instanceof FloatingActionButton)
                    && view.getVisibility() != View.GONE) {
                index++;
                scheduleHide((FloatingActionButton) view, delay);
                delay += ITEM_DELAY_MS;
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animating = true;
                expanded = false;
                if (menuToggleListener != null) {
                    menuToggleListener.onToggle(false);
                }
            }
        }, (index + 1) * ITEM_DELAY_MS);
    }
    public boolean isExpanded(){
        return expanded;
    }
    public int getAnimationMode() {
        return this.animationMode;
    }
    /**
     * Calling open while an open sequence is pending posts the shows again, but show() skips
     * buttons that are already visible. In every mode the last list item is shown first, for
     * example C,B,A for items A,B,C.
     */
    public void open() {
        if (isExpanded()) {
            return;
        }
        animating = false;
        int delay = 0;
        int index = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            int position;
            if (getAnimationMode() == FloatingActionMenu.MODE_FORWARD
                    || getAnimationMode() == FloatingActionMenu.MODE_REVERSE) {
                position = i;
            } else if (getAnimationMode() == FloatingActionMenu.MODE_FORWARD_ALT
                    || getAnimationMode()== FloatingActionMenu.MODE_REVERSE_ALT) {
                position = childCount - 1 - i;
            } else {
                position = 0;
            }
            View child = getChildAt(position);
            if ((child instanceof FloatingActionButton)
                    && child.getVisibility() != View.GONE) {
                index++;
                FloatingActionButton button = (FloatingActionButton) child;
                scheduleShow(button, delay);

                delay += ITEM_DELAY_MS;
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animating = true;
                expanded = true;
                if (menuToggleListener != null) {
                    menuToggleListener.onToggle(true);
                }
            }
        }, (index + 1) * ITEM_DELAY_MS);
    }
    /**
     * Overrides View.isClickable and returns false while an open or close sequence is pending.
     */
    public boolean isClickable(){
        return clickEnabled && animating;
    }

    @Override
    public void onClick(View v) {
        if (isClickable() && itemClickListener != null){
            // The cast holds because only buttons made by createButton register this listener.
            itemClickListener.onItemClick((FloatingActionButton) v);
        }
    }

    public void setAnimationMode(int mode){
        this.animationMode = mode;
    }

    public void setClickable(boolean clickable) {
        this.clickEnabled = clickable;
    }

    /**
     * Keeps the caller's list reference and rebuilds every button, discarding the old ones and
     * their state.
     */
    public void setData(List<ReadingPendantInfo> data){
        this.items = data;
        rebuildButtons();
    }
    public void setOnItemClickListener(ItemClickListener listener){
        this.itemClickListener = listener;
    }
    public void setOnMenuToggleListener(MenuToggleListener listener){
        this.menuToggleListener = listener;
    }

    public interface ItemClickListener{
        void onItemClick(FloatingActionButton button);
    }
    public interface MenuToggleListener{
        void onToggle(boolean isExpanded);
    }

}
