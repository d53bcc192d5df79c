/*
 * Turns a list of ShareChannel items into grid cells, each holding an icon and a label from the
 * share_item layout. getView reuses a recycled cell's ViewHolder from the view tag, and bindItem
 * fills it. bindItem sets a bundled icon chosen by channelName and, when imageUrl is set, asks
 * VolleyLoader for that image. It shows the result only if the cell still carries the same cache
 * key. A null list gives zero items.
 */
package app.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.read.edu.R;
import app.support.BitmapUtils;
import app.core.StringUtil;

import java.util.List;

public class ShareItemAdapter extends BaseAdapter {

    public Context context;
    public List<ShareChannel> items;

    public ShareItemAdapter(List<ShareChannel> items, Context context) {
        this.items = items;
        // Only the application context is kept, so the adapter holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // With a non-null list, a position outside 0 to size minus 1 throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they do not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view;
        ShareChannel channel = (ShareChannel) getItem(position);
        // A new cell gets a new holder; a recycled cell returns the holder an earlier call stored
        // as its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.share_item, null);
            holder.icon = (ImageView) layout.findViewById(R.id.share_icon_image);
            holder.label = (TextView) layout.findViewById(R.id.share_tv);
            view = layout;
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        bindItem(holder, channel);
        // Setting the tag on each call makes sure a freshly inflated view carries its holder when
        // it later comes back as convertView.
        view.setTag(holder);
        return view;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

    /**
     * For a null channel the cell is left as it was, including a recycled cell's old icon and
     * label.
     */
    private void bindItem(final ViewHolder holder, ShareChannel channel) {
        if (channel == null) {
            return;
        }
        // The icon is chosen by channelName. An unknown name clears a recycled view's previous
        // icon.
        if (channel.channelName.equals("sina")) {
            holder.icon.setImageResource(R.drawable.share_icon_sina);
        } else if (channel.channelName.equals("weixin")) {
            holder.icon.setImageResource(R.drawable.share_icon_wx);
        } else if (channel.channelName.equals("weixin_friend")) {
            holder.icon.setImageResource(R.drawable.share_icon_wxf);
        } else if (channel.channelName.equals("qq")) {
            holder.icon.setImageResource(R.drawable.share_icon_qq);
        } else if (channel.channelName.equals("qq_zone")) {
            holder.icon.setImageResource(R.drawable.share_icon_qqzone);
        } else if (channel.channelName.equals("sms")) {
            holder.icon.setImageResource(R.drawable.share_icon_sms);
        } else if (channel.channelName.equals("alipay")) {
            holder.icon.setImageResource(R.drawable.share_icon_ap);
        } else if (channel.channelName.equals("other")) {
            holder.icon.setImageResource(R.drawable.share_icon_other);
        } else {
            holder.icon.setImageDrawable(null);
        }
        if (!StringUtil.isEmpty(channel.imageUrl)) {
            // The key is the cache directory plus the MD5 of imageUrl. Storing it on the icon lets a
            // late response for a recycled view be ignored.
            String cacheKey = PATH.getCacheDir() + MD5.getMD5(channel.imageUrl);
            holder.icon.setTag(R.id.bitmap_str_key, cacheKey);
            // The bundled icon set above stays until a matching response arrives; errors are
            // ignored, so a failed download leaves it in place.
            VolleyLoader.getInstance().get(channel.imageUrl, cacheKey, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // only apply the bitmap if the view is still bound to this request
                    if (!BitmapUtils.isNullOrRecycled(response.mBitmap) && response.mCacheKey.equals(holder.icon.getTag(R.id.bitmap_str_key))) {
                        holder.icon.setImageBitmap(response.mBitmap);
                    }

                }

            });
        } else {
            // With the key cleared, a pending response for an earlier channel compares its key
            // against null, fails the equals check and is dropped.
            holder.icon.setTag(R.id.bitmap_str_key, null);
        }
        // The label is set for every non-null channel, so a recycled cell never keeps the previous
        // channel's text.
        holder.label.setText(channel.text);
    }
}
