package com.torbedor.iReader.ui.view.themeDetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Tracks the horizontal scroll offset and derives the current item from it. The current item and
 * its two neighbours are scaled vertically and faded by how far the list is from that item's
 * resting offset.
 */
public class ThemeDetailSnapHelper {

    private RecyclerView recyclerView;
    private int currentItemPos;
    /**
     * Static, so it is shared by all instances. While it is 0 or less, the current position is
     * never updated.
     */
    public static int itemExtent;
    private float scale = 0.9f;
    private float alpha = 0.5f;

    /**
     * Built up from dx values starting at 0, so it assumes the list is at its start when attached.
     */
    private int scrollOffset;

    private Context context;

    private CustomSnapHelper snapHelper = new CustomSnapHelper();

    public void attachTo(final GalleryRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        context = recyclerView.getContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView scrolledView, int newState) {
                super.onScrollStateChanged(scrolledView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // At exactly the first or last item's offset the snap helper is told to leave
                    // the list in place.
                    snapHelper.atEdge = scrollOffset == 0 || scrollOffset == itemOffset(recyclerView.getAdapter().getItemCount() - 1);
                    recyclerView.setIsScrolling(false);
                } else {
                    snapHelper.atEdge = false;
                    recyclerView.setIsScrolling(true);
                }
                // Passed on so that the view's touch handling knows the current item and whether
                // it is scrolling.
                recyclerView.setCurrIndex(currentItemPos);
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onScrolled(RecyclerView scrolledView, int dx, int dy) {
                super.onScrolled(scrolledView, dx, dy);
                scrollOffset += dx;
                updateCurrentPosition();
                applyScaleEffects();
            }
        });
        // Posted so that the scroll and scaling run after the view has been laid out.
        scrollToCurrent();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getCurrentItemPos() {
        return this.currentItemPos;
    }

    public void setCurrentItemPos(int currentItemPos) {
        this.currentItemPos = currentItemPos;
    }

    private int itemOffset(int pos) {
        return pos * itemExtent;
    }

    private void updateCurrentPosition() {
        if (itemExtent <= 0) return;
        double currentItemCenter = currentItemPos * itemExtent;
        double scrollOffsetCenter = Math.abs(scrollOffset - currentItemCenter);
        // Example: with itemExtent 100 and currentItemPos 0, an offset of 90 is 90 away (at least
        // 90), so the position becomes 90 / 90 = 1.
        if (scrollOffsetCenter >= itemExtent * 0.9) {
            currentItemPos = (int) (scrollOffset / (itemExtent * 0.9));
        }
    }

    private void scrollToCurrent() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(currentItemPos);
                applyScaleEffects();
            }
        });
    }

    private void applyScaleEffects() {
        // This is the fraction of one item the list is away from the current item, with a floor of
        // 0.0001. Example: extent 100, offset 130 and position 1 give 0.3. With scale 0.9, the
        // middle view gets scaleY 0.97 and alpha 0.85, and the neighbours get scaleY 0.93.
        float percent = (float) Math.max(Math.abs(scrollOffset - currentItemPos * itemExtent) * 1.0 / itemExtent, 0.0001);
        View viewLeft = null, viewMid = null, viewRight = null;
        if (currentItemPos > 0) {
            viewLeft = recyclerView.getLayoutManager().findViewByPosition(currentItemPos - 1);
        }
        viewMid = recyclerView.getLayoutManager().findViewByPosition(currentItemPos);
        if (currentItemPos < recyclerView.getAdapter().getItemCount() - 1) {
            viewRight = recyclerView.getLayoutManager().findViewByPosition(currentItemPos + 1);
        }
        if (viewLeft != null) {
            // Only the height is scaled; the width is unchanged.
            viewLeft.setScaleY((float) (scale + (1 - scale) * percent));
            viewLeft.setAlpha((float) (alpha + (1 - alpha) * percent));
        }
        if (viewMid != null) {
            viewMid.setScaleY((float) (1 + (scale - 1) * percent));
            viewMid.setAlpha((float) (1 + (alpha - 1) * percent));
        }
        if (viewRight != null) {
            viewRight.setScaleY((float) (scale + (1 - scale) * percent));
            viewRight.setAlpha((float) (alpha + (1 - alpha) * percent));
        }
    }

}
