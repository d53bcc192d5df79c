/*
 * Adapts a list of share channels to list rows, each showing an icon and a title. getView inflates
 * a row with a ViewHolder the first time and reuses the holder from a recycled row after that,
 * then bindItem fills it. bindItem chooses a built-in icon from the channel type and, when the
 * item has an icon URL, starts an asynchronous load. The load is applied only if the row still
 * carries the cache key it was started with. A null list gives an empty adapter.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.ShareChannelItem;
import app.core.StringUtil;

public class ShareItemAdapter extends BaseAdapter {
    private Context context = null;

    public ShareItemAdapter(List<ShareChannelItem> lstItems, Context context) {
        this.items = lstItems;
        // The application context is kept for inflation, so the adapter does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
    }

    /**
     * Cached as the row view's tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * A null item returns early, leaving whatever a recycled row last showed.
     */
    private void bindItem(final ViewHolder holder, ShareChannelItem item) {
        if (item == null)
            return;

        // A type outside this list clears the icon, so a recycled row does not keep its previous
        // image unless the iconUrl load below replaces it.
        if (item.type.equals("sina")) {
            holder.iconView.setImageResource(R.drawable.share_icon_sina);
        } else if (item.type.equals("weixin")) {
            holder.iconView.setImageResource(R.drawable.share_icon_wx);
        } else if (item.type.equals("weixin_friend")) {
            holder.iconView.setImageResource(R.drawable.share_icon_wxf);
        } else if (item.type.equals("qq")) {
            holder.iconView.setImageResource(R.drawable.share_icon_qq);
        } else if (item.type.equals("qq_zone")) {
            holder.iconView.setImageResource(R.drawable.share_icon_qqzone);
        } else if (item.type.equals("sms")) {
            holder.iconView.setImageResource(R.drawable.share_icon_sms);
        } else if (item.type.equals("alipay")) {
            holder.iconView.setImageResource(R.drawable.share_icon_ap);
        } else if (item.type.equals("other")) {
            holder.iconView.setImageResource(R.drawable.share_icon_other);
        } else {
            holder.iconView.setImageDrawable(null);
        }

        if (!StringUtil
                .isEmpty(item.iconUrl)) {
            // The key is the cache directory plus the MD5 of the URL, so the same URL always maps
            // to the same key; it is stored on the image view so the callback can tell whether the
            // row still wants this image.
            String cacheKey = PATH
                    .getCacheDir() + MD5.
                    getMD5
                            (
                                    item.iconUrl);
            holder.iconView.setTag(R.id.bitmap_str_key, cacheKey);

            VolleyLoader.getInstance().get(item.iconUrl, cacheKey, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // A response is dropped when its bitmap is invalid or its key no longer
                    // matches the view's tag, as happens when the row has been rebound to another
                    // item before the load finished.
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                        if (response.mCacheKey.equals(holder.iconView.getTag(R.id.bitmap_str_key))) {
                            holder.iconView.setImageBitmap(response.mBitmap);
                        }
                    }
                }
            });
        } else {
            // Clearing the tag makes any load still pending for the row's previous item fail the
            // key check.
            holder.iconView.setTag(R.id.bitmap_str_key, null);
        }

        holder.titleView.setText(item.name);
    }

    private List<ShareChannelItem> items;

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // With a non-null list the position must be within range, since get throws otherwise.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareChannelItem item = (ShareChannelItem) getItem(position);
        ViewHolder holder = null;
        View root = null;

        if (convertView == null) {
            holder = new ViewHolder();
            root = LayoutInflater.from(context).inflate(R.layout.share_item, null);
            holder.iconView = root.findViewById(R.id.share_icon_image);
            holder.titleView = root.findViewById(R.id.share_tv);
        } else {
            holder = (ViewHolder) convertView.getTag();
            root = convertView;
        }

        bindItem(holder, item);
        // Setting the tag on every call keeps fresh and recycled rows alike carrying their holder.
        root.setTag(holder);
        return root;
    }
}
