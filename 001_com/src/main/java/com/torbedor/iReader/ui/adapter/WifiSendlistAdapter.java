/*
 * Shows a Wi-Fi send queue in a RecyclerView, one row per LocalBookItem, with a status view, the
 * title and a progress line chosen from the item's pageCount code. Each row's menu icon opens a
 * popup whose delete entry passes that row's item to WifiSendListPresenter.deleteSendItem. items
 * stays null until setData, which also refreshes the list, so setData must run before the
 * RecyclerView calls getItemCount.
 */
package com.torbedor.iReader.ui.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendListPresenter;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.LocalBookItem;

public class WifiSendlistAdapter extends RecyclerView.Adapter<WifiSendlistAdapter.SendlistHolder> {

    private Context context;
    private List<LocalBookItem> items;
    private WifiSendListPresenter presenter;

    public WifiSendlistAdapter(Context context, WifiSendListPresenter presenter) {
        this.presenter = presenter;
        this.context = context;
    }

    @Override
    public SendlistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the row's root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.wifi_sendlist_item, null);
        return new SendlistHolder(view);
    }

    @Override
    public void onBindViewHolder(SendlistHolder sendlistHolder, int position) {
        LocalBookItem item = items.get(position);
        sendlistHolder.itemView.setTag(item);
        // The menu icon carries the item, so the popup's delete handler can read it back from the
        // clicked view.
        sendlistHolder.menuView.setTag(item);
        sendlistHolder.statusView.setStatus(item.pageCount);
        sendlistHolder.nameView.setText(item.title);
        sendlistHolder.menuView.setOnClickListener(menuClickListener);
        // pageCount is read as a transfer status. 1 shows the transferred and total sizes as
        // "transferred/total", 4 shows the failure text, 5 shows the success text, and every other
        // value, 0 included, shows the waiting text.
        switch (item.pageCount) {
            case 4:
                sendlistHolder.progressView.setText("传输失败");
                break;

            case 1:
                sendlistHolder.progressView.setText(String.format("%s/%s",
                        Util.getFileSizeFormatStr(item.transferredSize), Util.getFileSizeFormatStr(item.totalSize)));
                break;

            case 5:
                sendlistHolder.progressView.setText("传输成功");
                break;

            default:
                sendlistHolder.progressView.setText("等待传输");
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(List<LocalBookItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private void showPopupMenu(View view) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.download_op_menu, null);
        TextView deleteView = (TextView) root.findViewById(R.id.menu_delete);
        // In night mode, the delete entry gets the night background.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        } else {
            deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }
        // The popup is focusable. With a background drawable set and outside touch enabled, a tap
        // outside it dismisses it. It drops 5dp to the right of and 45dp above the menu icon's
        // lower edge.
        final PopupWindow popupWindow = new PopupWindow(root,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(view, Util.dipToPixel(context, 5),
                Util.dipToPixel(context, -45));
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // view is the clicked menu icon, whose tag onBindViewHolder set to the row's item.
                presenter.deleteSendItem((LocalBookItem) view.getTag());
            }
        });
    }
    /**
     * One listener is shared by all rows, and only a click on a view with id menu opens the popup.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu:
                    showPopupMenu(v);
                    break;
                default:
                    break;
            }
        }
    };


    public class SendlistHolder extends RecyclerView.ViewHolder {
        public UploadStatusView statusView;
        public TextView nameView;
        public ImageView menuView;
        public TextView progressView;

        public SendlistHolder(View view) {
            super(view);
            statusView = (UploadStatusView) view.findViewById(R.id.status);
            nameView = (TextView) view.findViewById(R.id.name);
            menuView = (ImageView) view.findViewById(R.id.menu);
            progressView = (TextView) view.findViewById(R.id.progress);
        }
    }

}
