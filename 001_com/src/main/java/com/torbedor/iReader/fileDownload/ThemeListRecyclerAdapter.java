/*
 * Binds a list of themes to a RecyclerView, showing each one's name, size, a selection mark for
 * the skin named in the reader config, and a preview bitmap. The default theme's preview comes
 * from a bundled drawable. Other previews come from the image cache or, on a cache miss, from a
 * network request whose reply is shown only if the holder still carries the same cache key.
 * Category rows would span the full width in a GridLayoutManager, but getItemViewType returns the
 * item type for every position, so every row binds as a theme item. Clicks go to the listener that
 * was set before binding.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.SkinItemView;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.ThemeItem;

public class ThemeListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_ITEM     = 1;
    private Context              context;
    private OnItemClickListener  itemClickListener;
    private List<ThemeItem>      themes;
    private int                  cachedCount;

    public ThemeListRecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called before setThemes.
        return themes == null ? 0 : themes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The span lookup is installed only for a GridLayoutManager; other layout managers are
        // left unchanged.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A category row takes the whole row width and every other row takes one cell.
                    // Since every position is TYPE_ITEM, each position gets one cell.
                    return getItemViewType(position) == TYPE_CATEGORY ? gridManager.getSpanCount()
                            : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
            final int position) {
        final ThemeItem item = this.themes.get(position);

        if (holder.getItemViewType() == TYPE_CATEGORY) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            categoryViewHolder.categoryView.setText(item.category);
        } else if (holder.getItemViewType() == TYPE_ITEM) {
            ThemeItemViewHolder itemHolder = (ThemeItemViewHolder) holder;
            itemHolder.titleView.setText(item.name);

            // The mark shows when the name equals the configured mReaderSkin, so item.name must
            // not be null.
            boolean isSelected = item.name.equals(
                    ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
            itemHolder.selectView.setVisibility(
                    isSelected ? View.VISIBLE: View.INVISIBLE);
            itemHolder.sizeView.setText(item.showSize);

            final Bitmap cacheBitmap;
            if (item.name.equals(APP.getString(R.string.theme_default_title))) {
                // The default theme is found by its localized title. The fixed key also makes any
                // late reply from an earlier binding of this holder fail the key check below.
                itemHolder.cacheKey = "jingdianbai";
                itemHolder.themeView
                        .setBitmap(
                                VolleyLoader.getInstance().get(context, R.drawable.skin_default));
            } else {

                //读取缓存
                itemHolder.cacheKey =
                        FileDownloadConfig.getDownloadFullIconPathHashCode(item.iconUrl);
                // The key is built from a hash of the icon URL. The network request below stores
                // its bitmap under the same key, so a later bind finds it in the cache.
                cacheBitmap = VolleyLoader.getInstance()
                        .getCachedBitmap(itemHolder.cacheKey);

                LOG.I("onBindViewHolder", "onBindViewHolder item.mIConURL:" + item.iconUrl
                        + " filePath:" + itemHolder.cacheKey + " mShowName"
                        + item.name + " isRecycle:"
                        + BitmapUtil.isBitmapInvalid(cacheBitmap));

                if (!BitmapUtil.isBitmapInvalid(cacheBitmap)) {
                    itemHolder.themeView.setBitmap(cacheBitmap);
                } else {

                    //未读取到缓存，需要重新请求
                    itemHolder.themeView.setBitmap(null);

                    // With no icon URL the preview stays cleared and no request is made.
                    if (!TextUtils.isEmpty(item.iconUrl)) {

                        // Errors are ignored, so a failed request leaves the cleared preview in
                        // place.
                        VolleyLoader.getInstance().get(item.iconUrl,
                                itemHolder.cacheKey,
                                new ImageListener() {
                                    @Override
                                    public void onErrorResponse(ErrorVolley error) {

                                    }

                                    @Override
                                    public void onResponse(ImageContainer response,
                                                           boolean isImmediate) {

                                        LOG.I("onBindViewHolder",
                                                "onBindViewHolder filePath:"
                                                        + ((ThemeItemViewHolder) holder).cacheKey
                                                        + " mCacheKey:" + response.mCacheKey
                                                        + " mShowName" + item.name + " isRecycle:"
                                                        + BitmapUtil.isBitmapInvalid(
                                                        response.mBitmap));

                                        // The holder may have been rebound to another theme while
                                        // the request ran. Example: the holder requests key kA for
                                        // theme A and is then rebound to theme B with key kB. A's
                                        // reply carries kA, which does not equal kB, so it is
                                        // dropped.
                                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap)
                                                && response.mCacheKey.equals(
                                                ((ThemeItemViewHolder) holder).cacheKey)) {
                                            ((ThemeItemViewHolder) holder).themeView
                                                    .setBitmap(response.getBitmap());
                                        }
                                    }
                                }, 0, 0, Bitmap.Config.ARGB_8888);
                    }
                }
            }

            // The listener is read at bind time, so a listener set later applies only to rows
            // bound after that.
            if (itemClickListener != null) {
                itemHolder.themeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, position, item);
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than the two defined ones returns null.
        if (viewType == TYPE_CATEGORY) {
            View categoryView = LayoutInflater.from(context)
                                              .inflate(R.layout.layout_theme_category,
                                                      parent,
                                                      false);
            return new CategoryViewHolder(categoryView);
        }

        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context)
                                          .inflate(R.layout.layout_theme_item, parent, false);
            return new ThemeItemViewHolder(itemView);
        }

        return null;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Stores the list reference without notifying the adapter, so the caller must trigger a
     * refresh for the new items to show.
     */
    public void setThemes(List<ThemeItem> themes) {
        this.themes = themes;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, ThemeItem item);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView categoryView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryView = itemView.findViewById(R.id.tv_category);
        }
    }

    /**
     * cacheKey records which preview image the holder currently expects; the reply check in
     * onBindViewHolder compares against it.
     */
    public class ThemeItemViewHolder extends RecyclerView.ViewHolder {

        private SkinItemView themeView;
        private ImageView    selectView;
        private TextView     titleView;
        private TextView     sizeView;
        private String       cacheKey;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            themeView = itemView.findViewById(R.id.iv_theme);
            selectView = itemView.findViewById(R.id.iv_select);
            titleView = itemView.findViewById(R.id.tv_title);
            sizeView = itemView.findViewById(R.id.tv_size);
        }
    }
}
