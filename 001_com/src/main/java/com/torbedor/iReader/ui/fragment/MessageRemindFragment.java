/*
 * Reminder page with list type "remind". It supplies a SelectableMessageAdapter, created on first
 * use over the presenter's messages with the list_item_common row, the tab_reminder title, and
 * page size 1.
 */
package com.torbedor.iReader.ui.fragment;

import com.torbedor.iReader.app.APP;
import app.message.adapter.SelectableMessageAdapter;
import app.message.adapter.MessageAdapter;
import app.login.MessageBasePresenter;
import com.torbedor.read.edu.R;

public class MessageRemindFragment extends MessageBaseFragment {
    private MessageAdapter listAdapter;

    @Override
    public MessageAdapter getListAdapter() {
        if (this.listAdapter == null) {
            this.listAdapter = new SelectableMessageAdapter(getActivity(), ((MessageBasePresenter) this.mPresenter).messages, R.layout.list_item_common);
        }
        return this.listAdapter;
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.tab_reminder);
    }

    @Override
    public String getListType() {
        // Same key that MessageFragment's updateTabIndicators counts for tab 0's red point.
        return "remind";
    }

    @Override
    public int getPageSize() {
        return 1;
    }
}
