/*
 * Pages a fixed list of message fragments in a ViewPager by adding each fragment's existing root
 * view to the pager container directly, with no fragment transactions. The page view itself is the
 * key object returned for each position and compared in isViewFromObject.
 */
package com.torbedor.iReader.message.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.ui.fragment.MessageBaseFragment;

import java.util.List;

public class MessagePagerAdapter extends PagerAdapter {

    private List<MessageBaseFragment> pages;
    private MessageBaseFragment currentFragment;

    public MessagePagerAdapter(List<MessageBaseFragment> pages) {
        super();
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object == null) {
            return;
        }
        // Only detaches the view. The fragment keeps it, so instantiateItem can add the same view
        // again later.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getPageTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) { // 设置每页
        MessageBaseFragment fragment = pages.get(position);
        View pageView = fragment.getView();
        // addView throws if the view already has a parent. The exception is printed and the view
        // is still returned as the page key.
        try {
            container.addView(pageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, because instantiateItem returns the page view itself as the key.
        return view == object;
    }
}
