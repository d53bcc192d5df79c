/*
 * System-notice page with list type "common". It supplies a ManagedMessageAdapter, created on
 * first use over the presenter's messages with the list_item_common row, the tab_sys_notifi title,
 * and page size 2.
 */
package com.torbedor.iReader.ui.fragment;

import com.torbedor.iReader.app.APP;
import app.message.adapter.ManagedMessageAdapter;
import app.message.adapter.MessageAdapter;
import app.login.MessageBasePresenter;
import com.torbedor.read.edu.R;

public class MessageSysNotifiFragment extends MessageBaseFragment {
    private MessageAdapter listAdapter;

    @Override
    public MessageAdapter getListAdapter() {
        if (this.listAdapter == null) {
            this.listAdapter = new ManagedMessageAdapter(getActivity(), ((MessageBasePresenter) this.mPresenter).messages, R.layout.list_item_common);
        }
        return this.listAdapter;
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.tab_sys_notifi);
    }

    @Override
    public String getListType() {
        // Same key that MessageFragment's updateTabIndicators counts for tab 1's red point.
        return "common";
    }

    @Override
    public int getPageSize() {
        return 2;
    }
}
