/*
 * Shows one list of DownloadData chapters, taken from the fragment arguments "index" and
 * "chapterList", in a ListView built in code with a DownloadListAdapter. It saves the list's first
 * visible position and pixel offset in instance state and restores them. The keys include index,
 * so fragments with different index values keep separate entries in the same bundle.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.torbedor.iReader.batch.adapter.DownloadListAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import java.util.List;

public class SelectionItemFragment extends BaseFragment{

    public static final String TAG = SelectionItemFragment.class.getSimpleName();

    private int index;
    private List<DownloadData> chapterList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, or getArguments() is null here. A missing "index" reads as 0, and
        // "chapterList" must hold a Serializable list of DownloadData.
        index = getArguments().getInt("index");
        chapterList = (List<DownloadData>) getArguments().getSerializable("chapterList");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Bottom padding with clipToPadding false lets the last rows scroll clear of the bottom
        // storage area while the list still draws under it.
        listView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.download_bottom_storage));
        listView.setClipToPadding(false);
        listView.setFastScrollEnabled(true);
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        DownloadListAdapter adapter = new DownloadListAdapter(getActivity(), chapterList);
        listView.setAdapter(adapter);
        // The adapter is stored as the view's tag, so code holding only the ListView can reach it.
        listView.setTag(adapter);
        return listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No view means nothing to save, for example before onCreateView has run.
        if (null == getView()) {
            return;
        }
        ListView listView = (ListView) getView();
        int lstPosition = listView.getFirstVisiblePosition();
        View childView = listView.getChildAt(0);
        // Offset of the first child's top from the top padding. With child top -30 and padding 0,
        // scrollY is -30, and setSelectionFromTop later puts that row 30px above the top edge.
        int scrollY = (childView == null ? 0 : childView.getTop() - listView.getPaddingTop());
        outState.putInt("listView" + String.valueOf(index) + "scrollY", scrollY);
        outState.putInt("listView" + String.valueOf(index) + "lastPosition", lstPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreScrollPosition(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreScrollPosition(savedInstanceState);
    }

    /**
     * Called from both onViewCreated and onViewStateRestored, so the same saved values are applied
     * twice. A null bundle, as on first creation, does nothing, and missing keys read as 0, giving
     * position 0 with offset 0.
     */
    private void restoreScrollPosition(@Nullable Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }
        if (null == getView()) {
            return;
        }
        ListView listView = (ListView) getView();
        int lastPosition = savedInstanceState.getInt("listView" + String.valueOf(index) + "lastPosition");
        int scrollY = savedInstanceState.getInt("listView" + String.valueOf(index) + "scrollY");
        listView.setSelectionFromTop(lastPosition, scrollY);
    }
}
