package com.torbedor.iReader.ui.fragment;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.SelectableMessageAdapter;
import com.torbedor.iReader.message.adapter.MessageListAdapter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;
import com.torbedor.read.edu.R;

/**
 * A message page for the "remind" type, shown at pager index 0 in MessageFragment.
 */
public class MessageRemindFragment extends MessageBaseFragment {
    private MessageListAdapter listAdapter;

    @Override
    public MessageListAdapter getListAdapter() {
        // Created once on first call. mPresenter must already be set.
        if (this.listAdapter == null) {
            this.listAdapter = new SelectableMessageAdapter(getActivity(), ((MessageBasePresenter) this.mPresenter).adapter, R.layout.list_item_common);
        }
        return this.listAdapter;
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.tab_reminder);
    }

    @Override
    public String getMsgType() {
        // The same key MessageFragment uses to read the reminder unread count.
        return "remind";
    }

    @Override
    public int getTabId() {
        return 1;
    }
}
