/*
 * Serves a fixed list of prebuilt views as ViewPager pages. instantiateItem attaches the view at a
 * position and returns the view itself as the page key, isViewFromObject matches that key by
 * identity, and destroyItem detaches the view again. Only the first two positions get titles from
 * string resources.
 */
package com.torbedor.iReader.local.filelocal;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.List;

public class LocalBookAdapterViewPager extends PagerAdapter {

    private List<View> views;

    public LocalBookAdapterViewPager(List<View> views) {
        super();
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of throwing.
        return views == null ? 0 : views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return APP.getString(R.string.local_book_bar_menu_right);
            case 1:
                return APP.getString(R.string.local_book_bar_menu_left);

            default:
                break;
        }
        // Positions beyond 1 get an empty title.
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

}
