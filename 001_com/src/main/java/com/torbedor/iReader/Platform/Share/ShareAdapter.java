/*
 * Feeds a pager from a fixed list of prebuilt views, adding a page's view when instantiated and
 * removing it when destroyed.
 */
package com.torbedor.iReader.Platform.Share;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ShareAdapter extends PagerAdapter {


    private List<View> items;

    public ShareAdapter(List<View> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Skips removal when the position is past the end of the list.
        if (position < this.items.size()) {
            container.removeView(this.items.get(position));
        }
    }

    @Override
    public int getCount() {
        // A null list means zero pages.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = this.items.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Pages are keyed by the view itself, because instantiateItem returns it.
        return arg0 == arg1;
    }

}
