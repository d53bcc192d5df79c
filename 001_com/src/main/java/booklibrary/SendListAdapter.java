/*
 * Shows file transfer entries in a RecyclerView, one row per FileEntry, each with a status view, a
 * name, progress text and a menu icon. setItems swaps in the list and refreshes the view. Each
 * bound row stores its entry as the tag of both the row and the menu icon. A tap on the icon opens
 * a popup whose delete action passes that tagged entry to the presenter's deleteItem. items starts
 * null, so setItems must run before the RecyclerView asks for getItemCount.
 */
package booklibrary;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.List;

import transfer.FileEntry;

import app.login.WifiSendPresenter;

public class SendListAdapter extends RecyclerView.Adapter<SendListAdapter.SendViewHolder> {

    public List<FileEntry> items;
    public WifiSendPresenter presenter;
    public Context context;

    public SendListAdapter(Context context, WifiSendPresenter presenter) {
        super();
        this.presenter = presenter;
        this.context = context;
    }

    public class SendViewHolder extends RecyclerView.ViewHolder {

        public UploadStatusView statusView;
        public TextView nameView;
        public ImageView menuView;
        public TextView progressView;

        public SendViewHolder(View view) {
            super(view);
            statusView = (UploadStatusView) view.findViewById(R.id.status);
            nameView = (TextView) view.findViewById(R.id.name);
            menuView = (ImageView) view.findViewById(R.id.menu);
            progressView = (TextView) view.findViewById(R.id.progress);
        }

    }

    /**
     * The progress text follows entry.status: 1 shows transferred and total sizes formatted by
     * Util, 4 and 5 show the fixed failed and succeeded labels, and any other value shows the
     * waiting label.
     */
    @Override
    public void onBindViewHolder(SendViewHolder holder, int position) {
        FileEntry entry = items.get(position);
        holder.itemView.setTag(entry);
        // The popup's delete action reads this tag, so it is reset on every bind to follow
        // recycled rows.
        holder.menuView.setTag(entry);
        holder.statusView.setStatus(entry.status);
        holder.nameView.setText(entry.fileName);
        holder.menuView.setOnClickListener(menuClickListener);

        switch (entry.status) {
            case 1:
                // transferred size / total size
                holder.progressView.setText(String.format("%s/%s",
                                Util.getFileSizeFormatStr(entry.transferredSize),
                                Util.getFileSizeFormatStr(entry.totalSize)));
                break;
            case 4:
                holder.progressView.setText("传输失败");
                break;
            case 5:
                holder.progressView.setText("传输成功");
                break;
            default:
                holder.progressView.setText("等待传输");
                break;
        }
    }

    /**
     * One listener is shared by every row; it acts only on clicks from a view whose id is menu.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.menu) {
                showPopupMenu(v);
            }
        }
    };

    /**
     * Builds a new popup on each tap; the delete item's background follows the night-mode flag in
     * the general config.
     */
    private void showPopupMenu(final View anchorView){
        final PopupWindow popupWindow;
        final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.download_op_menu, null);

        final TextView menuDelete = (TextView)view.findViewById(R.id.menu_delete);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            menuDelete.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
        } else {
            menuDelete.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
        }

        // The popup is focusable and outside-touchable, and it gets a non-null background
        // drawable, so a tap outside it dismisses it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The popup is placed 5dp right of the anchor and 45dp up from its bottom edge.
        popupWindow.showAsDropDown(anchorView, Util.dipToPixel(context, 5), Util.dipToPixel(context, -45));

        menuDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // anchorView is the tapped menu icon, so its tag is the FileEntry bound to that
                // row.
                presenter.deleteItem((FileEntry) anchorView.getTag());
            }
        });
    }

    @Override
    public SendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with a null parent, so the layout params on the item's root are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.wifi_sendlist_item, null);
        return new SendViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<FileEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

}
