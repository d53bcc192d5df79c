/*
 * Shows reading-history entries in a RecyclerView and reuses the blacklist row layouts for books,
 * audio and video. getItemViewType maps the BookItem's type code to one of three view types, and
 * onCreateViewHolder inflates the matching layout. Each holder's bind fills the shared views and
 * supplies its own subtitle. Covers go through loadCover: it first shows a default cover for the
 * book type, then a cached bitmap or an asynchronous VolleyLoader request keyed by a cache path.
 * Row taps reach the single OnItemActionListener with the item and its bind-time position, and the
 * data methods never notify the adapter.
 */
package com.torbedor.iReader.setting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.setting.model.ReadHistoryItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class ReadHistoryAdapter extends RecyclerView.Adapter<ReadHistoryAdapter.BaseViewHolder>
{

    /**
     * Callback for a tapped row. It receives the bound history item and the position that row had
     * when it was last bound.
     */
    public interface OnItemActionListener
    {
        void onItemAction(ReadHistoryItem item, int pos);
    }

    /**
     * View-type values returned by getItemViewType and matched in onCreateViewHolder. They only
     * need to differ from each other.
     */
    private static final int TYPE_BOOK = 100;
    private static final int TYPE_AUDIO = 101;
    private static final int TYPE_VIDEO = 102;
    private List<ReadHistoryItem> dataList;
    /**
     * Used only to get a LayoutInflater when rows are created.
     */
    private Context context;
    private OnItemActionListener listener;

    public ReadHistoryAdapter(Context context)
    {
        this.context = context;
        dataList = new ArrayList<>();
    }

    /**
     * Taps are dropped silently while no listener is set.
     */
    private void onItemClick(ReadHistoryItem mItem, int mPosition, View view)
    {
        OnItemActionListener mOnItemActionListener = this.listener;
        if (mOnItemActionListener != null)
        {
            mOnItemActionListener.onItemAction(mItem, mPosition);
        }
    }

    /**
     * Fills coverView in up to three steps: a default cover, then a cached bitmap, or else an
     * asynchronous load. A null book or view does nothing.
     */
    private void loadCover(BookItem bookItem, ImageView coverView)
    {
        if (bookItem == null || coverView == null)
            return;

        // 获取封面路径
        String coverUrl = bookItem.mCoverPath;
        String localCoverPath = PATH.getBookCoverPath(bookItem.mFile);

        // 类型为12且封面路径与本地书籍封面路径相同时，清除coverUrl
        if (bookItem.mType == 12
                && localCoverPath.equals(coverUrl))
        {
            // For type 12, a cover path equal to the book's local cover path counts as no cover.
            // An empty cover path makes cachePath the download icon path derived from the cover
            // URL built from type and book ID. Otherwise cachePath is the cover path itself.
            coverUrl = "";
        }
        // 封面路径为空时，使用下载的图标路径
        String cachePath = TextUtils.isEmpty(coverUrl)
                ? FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(bookItem.mType, bookItem.mBookID))
                : coverUrl;


        // 先显示默认封面
        Bitmap defaultCover = BitmapUtil.getDefaultCover(bookItem.mType);
        // Shows the type's default first so a recycled row does not keep the previous cover while
        // the real one loads. It is skipped when null or when BitmapUtil reports it invalid.
        if (defaultCover != null && !BitmapUtil.isBitmapInvalid(defaultCover))
        {
            coverView.setImageBitmap(defaultCover);
        }

        // 类型为13时不加载真实封面
        if (bookItem.mType == 13)
        {
            // Type 13 stops after the default cover, with no cache lookup or request.
            return;
        }

        // The same layout-param size goes to both the cache lookup and the request, so both look
        // for the same size.
        int coverWidth = coverView.getLayoutParams().width;
        int coverHeight = coverView.getLayoutParams().height;

        // 尝试从缓存获取封面
        Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(cachePath, coverWidth, coverHeight);
        // A valid cached bitmap is set at once, and no request is made.
        if (!BitmapUtil.isBitmapInvalid(cachedBitmap))
        {
            coverView.setImageBitmap(cachedBitmap);
        }
        else
        {
            // 缓存不可用时异步加载
            VolleyLoader.getInstance().get(
                    coverView,
                    CloudSyncManager.buildCoverUrl(bookItem.mType, bookItem.mBookID),
                    cachePath,
                    new ImageListener()
                    {
                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate)
                        {
                            // A missing or invalid bitmap is ignored, leaving the default cover in
                            // place.
                            if (response != null && !BitmapUtil.isBitmapInvalid(response.mBitmap))
                            {
                                // 确保cacheKey匹配
                                if (response.mCacheKey != null && response.mCacheKey.equals(cachePath))
                                {
                                    // Set only when the response's cache key equals the cachePath
                                    // this request used. A null or different key is dropped.
                                    coverView.setImageBitmap(response.mBitmap);
                                }
                            }
                        }

                        // Errors are ignored, so the default cover stays.
                        @Override
                        public void onErrorResponse(ErrorVolley error)
                        {
                        }
                    },
                    coverWidth,
                    coverHeight
            );
        }
    }


    public void clear()
    {
        dataList.clear();
    }

    public void addData(List<ReadHistoryItem> list)
    {
        // Appends to the end of the list. Null or empty input leaves the data unchanged.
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
        ReadHistoryItem mItem = dataList.get(position);
        holder.bind(mItem);
        //item点击事件
        holder.itemView.setOnClickListener(view -> onItemClick(mItem, position, view));
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Every layout is inflated against parent with attachToRoot false, so the row gets
        // parent's layout params but RecyclerView attaches it.
        if (viewType == TYPE_AUDIO)
        {
            View mView = LayoutInflater.from(context).inflate(R.layout.item_content_blacklist_audio, parent, false);
            return new AudioViewHolder(mView);
        }
        else if (viewType == TYPE_VIDEO)
        {
            View mView = LayoutInflater.from(context).inflate(R.layout.item_content_blacklist_video, parent, false);
            return new VideoViewHolder(mView);
        }
        else
        {
            View mView = LayoutInflater.from(context).inflate(R.layout.item_content_blacklist_book, parent, false);
            return new BookViewHolder(mView);
        }
    }

    public List<ReadHistoryItem> getDataList()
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
        // Type codes 26 and 27 give audio rows and 29 gives video rows. Any other code, a null
        // item or a null BookItem gives a book row. For example, mType 29 returns TYPE_VIDEO,
        // which inflates the video layout.
        ReadHistoryItem item = dataList.get(position);
        if (item != null && item.getBookItem() != null)
        {
            int type = item.getBookItem().mType;
            if (type == 26 || type == 27)
            {
                return TYPE_AUDIO;
            }
            else if (type == 29)
            {
                return TYPE_VIDEO;
            }
        }
        return TYPE_BOOK;
    }

    public void setData(List<ReadHistoryItem> list)
    {
        // Replaces the whole content. Null works like an empty list.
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

        public void bind(ReadHistoryItem item)
        {
            // Rows whose item or BookItem is null are left untouched and keep whatever a recycled
            // holder showed.
            if (item == null || item.getBookItem() == null)
                return;

            BookItem bookItem = item.getBookItem();


            // 标题
            if (!TextUtils.isEmpty(item.getBookName()))
            {
                titleView.setText(item.getBookName());
            }
            else
            {
                // Set explicitly because the holder is recycled and would otherwise keep the
                // previous title.
                titleView.setText("");
            }

            // details
            String authorText = getSubtitle(item);
            if (!TextUtils.isEmpty(authorText))
            {
                authorView.setText(authorText);
                authorView.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hidden instead of blanked, so an empty subtitle takes no space.
                authorView.setVisibility(View.GONE);
            }

            // 加载封面图
            loadCover(bookItem, coverView);

            // 状态按钮
            actionView.setVisibility(View.VISIBLE);
            // Unlike the blacklist rows, the action icon is always visible here. It reflects
            // isSelect, and a book with mIsDeleted == 1 replaces it with the unable icon.
            actionView.setImageResource(item.isSelect?R.drawable.state_has_add_to_blacklist1:R.drawable.state_has_add_blacklist1);
            if (item.getBookItem() != null && item.getBookItem().mIsDeleted == 1)
            {
                actionView.setImageResource(R.drawable.state_unable_add_to_blacklist1);
            }

        }

        public abstract String getSubtitle(ReadHistoryItem item);
    }

    public class BookViewHolder extends BaseViewHolder
    {

        public BookViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        public String getSubtitle(ReadHistoryItem item)
        {
            // Returned as it is, and a null or empty author hides the subtitle in bind.
            return item.getAuthor();
        }
    }

    public class VideoViewHolder extends BaseViewHolder
    {
        public VideoViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        @Override
        public String getSubtitle(ReadHistoryItem item)
        {
            // Puts the 主讲人： label before the author. With no author the empty result hides the
            // subtitle.
            if (!TextUtils.isEmpty(item.getAuthor())) {
                return "主讲人：" + item.getAuthor();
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
        public String getSubtitle(ReadHistoryItem item)
        {
            // Same as book rows: the plain author, hidden when null or empty.
            return item.getAuthor();
        }
    }

}
