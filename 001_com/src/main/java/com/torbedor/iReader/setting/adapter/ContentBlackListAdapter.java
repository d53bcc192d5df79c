/*
 * Shows blacklisted content entries in a RecyclerView and picks one of three row layouts for each
 * entry from its resource type. getItemViewType adds 100 to the item's resType, and
 * onCreateViewHolder subtracts it again to choose a book, video or audio holder. All holders share
 * the binding in BaseViewHolder and supply only their own subtitle text. Row taps go to the single
 * OnItemActionListener with the item and its bound position. The editMode flag, set from outside,
 * decides whether each row's action icon is visible. The data methods only edit the backing list
 * and never notify the adapter, so the caller refreshes it afterwards.
 */
package com.torbedor.iReader.setting.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.setting.model.BlackListItem;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class ContentBlackListAdapter extends RecyclerView.Adapter<ContentBlackListAdapter.BaseViewHolder>
{

    /**
     * Callback for a tapped row. It receives the bound item and the position that row had when it
     * was last bound.
     */
    public interface OnItemActionListener
    {
        void onItemAction(BlackListItem item, int pos);
    }

    /**
     * Backing list for every row. It is created once and then only cleared or refilled in place,
     * never reassigned.
     */
    private List<BlackListItem> dataList = new ArrayList<>();
    private OnItemActionListener listener;
    /**
     * Read only in bind, so a change shows on visible rows only after they are rebound.
     */
    private boolean editMode;

    /**
     * Taps are dropped silently while no listener is set, for example after release().
     */
    private void onItemClick(BlackListItem mItem, int mPosition, View view)
    {
        OnItemActionListener mOnItemActionListener = listener;
        if (mOnItemActionListener != null)
        {
            mOnItemActionListener.onItemAction(mItem, mPosition);
        }
    }

    /**
     * Drops the listener and empties the rows so the adapter no longer holds the callback or the
     * items. The adapter still works if data and a listener are set again.
     */
    public void release()
    {
        listener = null;
        List<BlackListItem> list = dataList;
        if (list != null)
        {
            list.clear();
        }
    }

    public void clearData()
    {
        dataList.clear();
    }

    /**
     * Appends to the end of the list. Null or empty input leaves the data unchanged.
     */
    public void addData(List<BlackListItem> list)
    {
        if (list != null && !list.isEmpty())
        {
            dataList.addAll(list);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position)
    {
        // The click lambda captures this bind-time position, so the listener gets the index the
        // row had when it was last bound.
        BlackListItem mItem = dataList.get(position);
        holder.bind(mItem);
        //item点击事件
        holder.itemView.setOnClickListener(view -> ContentBlackListAdapter.this.onItemClick(mItem, position, view));
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Undoes the +100 offset from getItemViewType. For example, 102 (resType 2) gives a video
        // row, 103 (resType 3) an audio row, and any other value, such as 101, a book row.
        int i = viewType - 100;
        if (i == 2)
        {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_blacklist_video, parent, false);
            return new VideoViewHolder(mView);
        }
        else if (i == 3)
        {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_blacklist_audio, parent, false);
            return new AudioViewHolder(mView);
        }
        else
        {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_content_blacklist_book, parent, false);
            return new BookViewHolder(mView);
        }
    }

    public List<BlackListItem> getDataList()
    {
        return dataList;
    }

    public int getDataSize()
    {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemCount()
    {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The offset must stay the same as the subtraction in onCreateViewHolder, or rows get the
        // wrong layout.
        return dataList.get(position).getResType() + 100;
    }

    /**
     * Replaces the whole content. Null works like an empty list.
     */
    public void setData(List<BlackListItem> list)
    {
        if (list != null)
        {
            dataList.clear();
            dataList.addAll(list);
        }
        else
        {
            dataList.clear();
        }
    }

    public void setEditStatus(boolean selectState)
    {
        this.editMode = selectState;
    }

    public void setOnItemActionListener(OnItemActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Looks up the four views shared by all three row layouts, so each layout must contain
     * iv_cover, tv_title, tv_author and iv_action.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView coverView;
        public TextView titleView;
        public TextView authorView;
        public ImageView actionView;

        public BaseViewHolder(@NonNull View itemView)
        {
            super(itemView);
            coverView = itemView.findViewById(R.id.iv_cover);
            titleView = itemView.findViewById(R.id.tv_title);
            authorView = itemView.findViewById(R.id.tv_author);
            actionView = itemView.findViewById(R.id.iv_action);
        }

        public void bind(BlackListItem item)
        {
            // A null item leaves the recycled row showing whatever it displayed before.
            if (item == null)
                return;

            // 标题
            if (!TextUtils.isEmpty(item.getBookName()))
            {
                titleView.setText(item.getBookName());
            }
            else
            {
                // Set explicitly because the holder is recycled and would otherwise keep the
                // previous row's title.
                titleView.setText("");
            }

            // 作者
            String authorText = getSubtitle(item);
            if (!TextUtils.isEmpty(authorText))
            {
                authorView.setText(authorText);
                authorView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hidden instead of blanked, so an empty subtitle takes no space in the row.
                authorView.setVisibility(View.GONE);
            }

            // 封面图
            if (!TextUtils.isEmpty(item.getPicUrl()))
            {
                // Requests the image at the cover's layout-param size with the white placeholder,
                // decoded as RGB_565 (two bytes per pixel, no alpha).
                ZyImageLoader.getInstance().get(
                        coverView,
                        item.getPicUrl(),
                        coverView.getLayoutParams().width,
                        coverView.getLayoutParams().height,
                        R.drawable.bg_default_white,
												APP.getResources().getDrawable(R.drawable.bg_default_white), Bitmap.Config.RGB_565
                );
            }
            else
            {
                coverView.setImageResource(R.drawable.bg_default_white);
            }

            // The icon shows only in edit mode, but its image follows isSelect in either case.
            actionView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            actionView.setImageResource(item.isSelect?R.drawable.state_has_add_to_blacklist1:R.drawable.state_has_add_blacklist1);
        }

        public abstract String getSubtitle(BlackListItem item);

    }

    public class BookViewHolder extends BaseViewHolder
    {

        public BookViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        public String getSubtitle(BlackListItem item)
        {
            // Joins the author and the first age tag with the full-width bar. For example, author
            // "A" with tags ["T1","T2"] gives "A｜T1". Either part alone appears without the bar,
            // and neither part gives "", which hides the subtitle.
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(item.getBookAuthor())){
                builder.append(item.getBookAuthor());
            }
            if (item.getAgeTags()!=null&&!item.getAgeTags().isEmpty()){
                if (builder.length() > 0){
                    builder.append("｜");
                }
                //取第一个
                builder.append(item.getAgeTags().get(0));
            }

            return builder.toString();
        }
    }

    public class VideoViewHolder extends BaseViewHolder
    {
        public VideoViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        public String getSubtitle(BlackListItem item)
        {
            // Puts the 主讲人： label before the player. With no player the empty result hides the
            // subtitle.
            if (!TextUtils.isEmpty(item.getPlayer())) {
                return "主讲人：" + item.getPlayer();
            }
            return "";
        }
    }

    public class AudioViewHolder extends BaseViewHolder
    {

        public AudioViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        public String getSubtitle(BlackListItem item)
        {
            StringBuilder sb = new StringBuilder();
            
            if (!TextUtils.isEmpty(item.getPlayer())) {
                sb.append(item.getPlayer());
            }
            
            // Category is checked only for null, unlike player. Whatever it holds is appended,
            // after the bar when a player came first.
            if (item.getCategory() != null) {
                if (sb.length() > 0) {
                    sb.append("｜");
                }
                sb.append(item.getCategory());
            }
            return sb.toString();
        }
    }

}
