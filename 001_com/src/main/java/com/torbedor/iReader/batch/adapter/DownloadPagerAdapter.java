/*
 * Gives a ViewPager one page per DownloadListPage, wrapping that page's prebuilt views in a new
 * FrameLayout. Page titles come from the DownloadListPage objects. The object returned to the
 * ViewPager is the wrapper itself, which is why isViewFromObject compares identity and destroyItem
 * removes that wrapper directly.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

import java.util.List;

public class DownloadPagerAdapter extends PagerAdapter {

    public static final int TAB_DOWNLOADED = 0;
    public static final int TAB_DOWNLOADING = 1;
    /**
     * The constructor always overwrites this default.
     */
    private int tab = TAB_DOWNLOADING;
    private List<DownloadListPage> pages;

    public DownloadPagerAdapter(List<DownloadListPage> pages, int tab) {
        this.pages = pages;
        this.tab = tab;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
            @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Only called for positions below getCount, which returns 0 when pages is null.
        return pages.get(position).getTitle();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout layout = new FrameLayout(container.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        // Views are stacked in the order manage, recycler, delete, empty, and later views are
        // drawn on top, so a visible empty view covers the list.
        layout.addView(pages.get(position).getManageView());
        layout.addView(pages.get(position).getRecyclerView());
        layout.addView(pages.get(position).getDeleteView());
        layout.addView(pages.get(position).getEmptyView());
        // 已下载列表的空页提示
        if (position == TAB_DOWNLOADED) {
            pages.get(position).getEmptyView().setText(APP.getString(R.string.downloaded_empty));
        }
        // 下载中列表的空页提示
        else if (position == TAB_DOWNLOADING) {
            pages.get(position).getEmptyView().setText(APP.getString(R.string.downloading_empty));
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
