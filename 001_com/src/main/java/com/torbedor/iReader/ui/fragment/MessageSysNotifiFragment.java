package com.torbedor.iReader.ui.fragment;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.SysNotifiMessageAdapter;
import com.torbedor.iReader.message.adapter.MessageListAdapter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;
import com.torbedor.read.edu.R;

/**
 * A message page for the "common" type, shown at pager index 1 in MessageFragment.
 */
public class MessageSysNotifiFragment extends MessageBaseFragment {
    private MessageListAdapter listAdapter;

    @Override
    public MessageListAdapter getListAdapter() {
        // Created once on first call. mPresenter must already be set.
        if (this.listAdapter == null) {
            this.listAdapter = new SysNotifiMessageAdapter(getActivity(), ((MessageBasePresenter) this.mPresenter).adapter, R.layout.list_item_common);
        }
        return this.listAdapter;
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.tab_sys_notifi);
    }

    @Override
    public String getMsgType() {
        // The same key MessageFragment uses to read the system unread count.
        return "common";
    }

    @Override
    public int getTabId() {
        return 2;
    }
}
