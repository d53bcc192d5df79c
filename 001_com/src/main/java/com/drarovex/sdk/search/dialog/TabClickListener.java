/*
 * Handles a click on one tab of a SlidingTabStrip: each instance holds the strip and a fixed
 * index, and a click on a tab other than the selected one notifies the strip's listener, stores
 * the index and restyles.
 */
package com.drarovex.sdk.search.dialog;

import android.view.View;

public final class TabClickListener implements View.OnClickListener {
    public final SlidingTabStrip tabStrip;
    public final int position;

    @Override
    public final void onClick(View v) {
        int oldPosition = tabStrip.selectedPosition;
        if (oldPosition != position) {
            SlidingTabStrip.OnTabSelectedListener listener = tabStrip.tabSelectedListener;
            if (listener != null) {
                // Called before selectedPosition changes, so the strip still holds the old
                // selection inside the callback.
                listener.onTabSelected(position);
            }
            tabStrip.selectedPosition = position;
            tabStrip.requestLayout();
            tabStrip.updateTabStyles();
        }

    }

    public TabClickListener(SlidingTabStrip tabStrip, int position) {
        this.tabStrip = tabStrip;
        this.position = position;
    }
}
