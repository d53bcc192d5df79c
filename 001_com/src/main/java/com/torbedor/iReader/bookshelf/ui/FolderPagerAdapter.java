/*
 * Supplies ViewPager pages, one per folder name, each a grid of that folder's books fetched from
 * CloudSyncManager. Grid views are cached by page position and reused, with their drag state
 * reset, when a page is created again; setFolderNames swaps the list and empties that cache.
 * Because getItemPosition always returns POSITION_NONE, every data change makes the pager destroy
 * and rebuild every page, and the cache keeps that cheap.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class FolderPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> folderNames;
    /**
     * Keyed by position, not by name, so a cached view is rebound to whichever folder now sits at
     * that position.
     */
    private ArrayMap<Integer, ViewGridFolder> folderViews;

    public FolderPagerAdapter(Context context, ArrayList<String> folderNames) {
        super();
        this.context = context;
        this.folderNames = folderNames;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        folderViews = new ArrayMap<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if(folderNames == null){
            return 0;
        }else {
            return folderNames.size();
        }
    }

    /**
     * Clears the cache so views bound to the old list are not reused; it does not notify the pager
     * itself.
     */
    public void setFolderNames(ArrayList<String> folderNames) {
        this.folderNames = folderNames;
        folderViews.clear();
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGridFolder view ;
        if (folderViews.containsKey(position)) {
            view = folderViews.get(position);
            // A reused view may still hold drag state from when it was last shown.
            view.resetDragState();
        }else {
            // Inflated without a parent because it is added to the container below.
            view = (ViewGridFolder) inflater.inflate(R.layout.grid_view_folder, null);
            folderViews.put(position, view);
        }
        view.setId(position);
        String clsName = folderNames.get(position);
        view.setmClassName(clsName);
        // A new adapter is built on every instantiation, so each page reloads its book list from
        // CloudSyncManager.
        FolderBookAdapter dataAdapter = new FolderBookAdapter(APP.getAppContext(),
                CloudSyncManager.getInstance().getFolderBooks(clsName));
        view.setAdapter(dataAdapter);
        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager treat every page as removed on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

}
