/*
 * Shows the list of book uploads, switching between a RecyclerView and an empty view as the
 * presenter supplies lists. The toolbar's clear item logs a click event and asks for confirmation
 * before telling the presenter to stop sending. Progress and status updates locate the row for a
 * LocalBookItem among the list's attached child views and rewrite its text directly, without
 * rebinding the adapter. Dialog answers of 11 are the only ones forwarded to the presenter.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.WifiSendlistAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendListPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.LocalBookItem;

/**
 *
 * 传输列表Fragment
 */
public class WifiSendlistFragment extends BaseFragment<WifiSendListPresenter> {

    private RecyclerView recyclerView;

    private WifiSendlistAdapter adapter;

    private EmptyView emptyView;

    /**
     * The presenter is attached at construction, so it exists before any view callback runs.
     */
    public WifiSendlistFragment() {
        setPresenter(new WifiSendListPresenter(this));
    }

    @Override
    public void initToolbar(View view) {
        super.initToolbar(view);
        mToolbar.setTitle("传输列表");

        mToolbar.inflateMenu(R.menu.menu_wifi_sendlist);

        // Logs the clear click with page and action parameters, then opens the confirmation
        // dialog; returning true consumes the click.
        mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("page_type", "upload_list");
                params.put("page_name", "上传列表");
                params.put("cli_res_type", "clear");
                BEvent.clickEvent(params, true, null);

                confirmClear();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from a container are not applied.
        View view = inflater.inflate(R.layout.wifi_sendlist, null);


        recyclerView = (RecyclerView) view.findViewById(R.id.wifi_send_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyView = (EmptyView) view.findViewById(R.id.wifi_send_empty);
        emptyView.setText("暂无上传内容");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The clear item is enabled only for a non-empty list. A null or empty list shows the empty
     * view and hides the list.
     */
    public void setSendList(List<LocalBookItem> bookItems) {
        if (mToolbar.getMenu() != null && mToolbar.getMenu().findItem(R.id.menu_wifisend_id) != null) {
            mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setEnabled((bookItems != null && bookItems.size() > 0));
        }
        if (bookItems != null && bookItems.size() != 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is created and given data only on the first non-empty list; later calls
            // notify the existing adapter.
            if (adapter == null) {
                adapter = new WifiSendlistAdapter(getActivity(), mPresenter);
                adapter.setData((List<LocalBookItem>) bookItems);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Needs the host activity to be an ActivityBase; if it has no dialog controller, nothing is
     * shown.
     */
    public void showMessage(String content) {
        String tital = getResources().getString(R.string.ask_tital);
        AlertDialogController alertDialogController = ((ActivityBase) getActivity()).getAlertDialogController();
        if (alertDialogController != null) {
            alertDialogController.showDialog(getActivity(), content, tital, R.array.shelf_sync_tip, false);
            alertDialogController.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object bookObj) {
                    // Only answer 11 sends the close broadcast; any other answer just closes the
                    // dialog.
                    if (which == 11) {
                        mPresenter.sendCloseBroadcast();
                    }
                }
            });
        }
    }

    /**
     * Only answer 11 stops sending.
     */
    private void confirmClear() {
        String tital = getResources().getString(R.string.wifi_client_upload_clear_title);
        String content = getResources().getString(R.string.wifi_client_upload_clear_content);
        APP.showDialog(tital,content,R.array.alert_btn_d,new IDefaultFooterListener(){

            @Override
            public void onEvent(int i, Object o) {
                if(i == 11){
                    mPresenter.stopSending();
                }
            }

        },null);
    }


    /**
     * Does nothing when the item's row is not attached or lacks a progress view.
     */
    public void updateProgress(LocalBookItem item) {
        View view = findItemView(item);
        if (view == null || view.findViewById(R.id.progress) == null) {
            return;
        }
        // Shows lastModified and lastReadTime, each through the file-size formatter, joined with a
        // slash.
        String str = String.format("%s/%s", Util.getFileSizeFormatStr(item.lastModified), Util.getFileSizeFormatStr(item.lastReadTime));
        ((TextView) view.findViewById(R.id.progress)).setText(str);
    }

    /**
     * pageCount drives both the status widget and the text: 4 shows transfer failed, 5 transfer
     * succeeded, and any other value waiting.
     */
    public void updateStatus(LocalBookItem item) {

        View view = findItemView(item);
        if (view != null && view.findViewById(R.id.status) != null) ((UploadStatusView) view.findViewById(R.id.status)).setStatus(item.pageCount);
        if (view != null && view.findViewById(R.id.progress) != null) {
            TextView textView = (TextView) view.findViewById(R.id.progress);
            switch (item.pageCount) {
                case 4:
                    textView.setText("传输失败");
                    break;
                case 5:
                    textView.setText("传输成功");
                    break;
                default:
                    textView.setText("等待传输");
                    break;
            }
        }
    }


    /**
     * Only attached children are scanned and tags are compared by identity, so an equal but
     * distinct item or an off-screen row returns null.
     */
    private View findItemView(LocalBookItem item) {
        if (recyclerView == null) {
            return null;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTag() == item) {
                return child;
            }
        }
        return null;
    }
}
