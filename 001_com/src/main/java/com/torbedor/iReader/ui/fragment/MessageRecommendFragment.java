/*
 * Recommendation page with list type "recommend". It supplies a BannerMessageAdapter over the
 * presenter's messages with the list_item_activity row, the tab_recommend title and page size 3,
 * and it makes the list background transparent after the base view is built.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import app.message.adapter.MessageAdapter;
import app.message.adapter.BannerMessageAdapter;
import app.login.MessageBasePresenter;
import com.torbedor.read.edu.R;

public class MessageRecommendFragment extends MessageBaseFragment {
    private MessageAdapter listAdapter;

    @Override
    public MessageAdapter getListAdapter() {
        // Created on the first call and reused after that. mPresenter must already be a
        // MessageBasePresenter when this first runs, or the cast fails.
        if (this.listAdapter == null) {
            this.listAdapter = new BannerMessageAdapter(getActivity(), ((MessageBasePresenter) this.mPresenter).messages, R.layout.list_item_activity);
        }
        return this.listAdapter;
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.tab_recommend);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        this.listView.setBackgroundResource(R.color.transparent);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public String getListType() {
        return "recommend";
    }

    @Override
    public int getPageSize() {
        // Page size differs per subclass: 1 for reminders, 2 for system notices, 3 here.
        return 3;
    }
}
