/*
 * Splits a chapter list into pager pages of SelectionItemFragment. Page 0 always holds the whole
 * list, and page n (n from 1) holds items (n-1)*30 up to n*30-1. The pages are named "all" and
 * number ranges. setData must run before the pager asks for pages, since it sets both the data
 * that page arguments are cut from and the page count. refreshPage redraws a created page by
 * notifying its ListView adapter.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.SelectionItemFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentClient;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class SelectionPagerAdapter<T extends DownloadData> extends FragmentPagerAdapter {

    /** 每页的项数 */
    private static final int PAGE_SIZE = 30;


    /** 页数 */
    private int pageCount;
    /** 项集合 */
    private List<T> data;

    private int startPosition = 0;

    public SelectionPagerAdapter(int startPosition) {
        this.startPosition = startPosition;
    }

    /** 创建传递到每一页的参数 */
    private Bundle createPageArguments(int position) {
        // Each page gets its index and its slice of the list under chapterList.
        Bundle bundle = new Bundle();
        bundle.putInt("index", position);
        ArrayList<T> objects;
        // Page 0 passes the list itself cast to ArrayList, so the data given to setData must be an
        // ArrayList.
        if (position == 0) {
            objects = (ArrayList<T>) data;
        } else {
            // For example, with 65 items, page 3 has offset 60 and end min(90, 65) = 65, so it
            // holds items 60 to 64.
            int number = Math.min(PAGE_SIZE * position, data.size());
            int offset = PAGE_SIZE * (position - 1);
            objects = new ArrayList<T>();
            for (int startPosition = offset; startPosition < number; startPosition++) {
                objects.add(data.get(startPosition));
            }
        }
        bundle.putSerializable("chapterList", objects);
        return bundle;
    }

    public void refreshPage(int position){
        FragmentClient fragmentClient = mFragmentClient.get(position);
        // Works only on a page whose fragment and view exist, and only if that view is a ListView
        // whose adapter is a BaseAdapter.
        if (fragmentClient != null && fragmentClient.getFragment() != null && fragmentClient.getFragment().getView() != null) {
            View fragmentView = mFragmentClient.get(position).getFragment().getView(); // view含有listview
            if(fragmentView instanceof ListView){
                ListAdapter adapter = ((ListView) fragmentView).getAdapter();
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }

        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }



    @Override
    public BaseFragment getItem(int position) {
        // Called by instantiateItem only when a position has no live fragment, so the arguments
        // reflect the data at creation time.
        SelectionItemFragment fragment = new SelectionItemFragment();
        fragment.setArguments(createPageArguments(position));
        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        int firstPosition;
        int lastPosition;
        if (position == 0) {
            return APP.getString(R.string.selections_all);
        } else {
            // For example, with 65 items, page 3 starts at 61 and ends at min(65, 90) = 65, giving
            // "61-65"; with 61 items it would be just "61".
            firstPosition = (position - 1) * PAGE_SIZE + 1;
            lastPosition = Math.min(data == null ? 0 : data.size(), (firstPosition + PAGE_SIZE - 1));
            return firstPosition + (firstPosition == lastPosition ? "" : ("-" + lastPosition));
        }
    }

    /**
     * A null list gives a page count of 1, but page 0 then has no list to pass to its fragment.
     */
    public void setData(List<T> data) {
        this.data = data;
        int size = data != null ? data.size() : 0;

        // Above 30 items, the count is full pages, one more if there is a remainder, plus one for
        // page 0: 65 gives 2+1+1 = 4 and 60 gives 2+1+0 = 3. Thirty items or fewer give only page
        // 0.
        this.pageCount = size > PAGE_SIZE ? size / PAGE_SIZE + 1 + (size % PAGE_SIZE == 0 ? 0 : 1) : 1;
    }
}
