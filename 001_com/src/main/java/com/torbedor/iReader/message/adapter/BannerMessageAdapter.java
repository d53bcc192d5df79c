/*
 * Binds one banner message row: title, publish time, a banner image and a red unread dot, read
 * from a map with keys title, publish_time, is_read and banner_url. bindHolder runs first and
 * stores the row's holder in a field that bindData then reads, so the two must run in that order
 * for the same view. Banner images come from the shared loader's bitmap cache when valid;
 * otherwise they are fetched asynchronously and applied in a callback.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

import java.util.List;
import java.util.Map;

public class BannerMessageAdapter extends BaseMessageAdapter {

    /**
     * Holder of the row being bound right now; every getView call overwrites it.
     */
    private ViewHolder holder;

    public BannerMessageAdapter(Context context, List<? extends Map<String, ?>> data,
                  int resource) {
        super(context, data, resource);

    }

    @Override
    public void bindHolder(View convertView) {
        // The holder is cached in the view's tag, so findViewById runs only when a row view is
        // first inflated.
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.setBannerView((ImageView) convertView.findViewById(R.id.message_banner));
            holder.setTitleView((TextView) convertView.findViewById(R.id.common_title));
            holder.setTimeView((TextView) convertView.findViewById(R.id.common_time));
            holder.setRedPointView((ImageView) convertView.findViewById(R.id.remind_red_point));
            convertView.setTag(holder);
        }

        // Resets state a recycled row may carry: hideIfEmpty may have hidden these views, and it
        // never shows them again.
        holder.getTitleView().setVisibility(View.VISIBLE);
        holder.getTimeView().setVisibility(View.VISIBLE);
        holder.getTitleView().setTextColor(Color.rgb(51, 51, 51));
        holder.getRedPointView().setVisibility(View.GONE);
    }

    @Override
    public void bindData(int position, View convertView) {
        Map<String, ?> data = (Map<String, ?>) getData().get(position);
        String title = (String) data.get("title");
        String time = (String) data.get("publish_time");
        int is_read = (Integer) data.get("is_read");
        // A missing banner_url becomes an empty string, so the hashing and tagging below still
        // work.
        String image_url = data.get("banner_url") != null ? (String) data.get("banner_url") : "";

        // Local copy pinned for the callback below; by the time the image arrives the field may
        // point at another row's holder.
        ViewHolder holder = this.holder;

        holder.getTitleView().setText(title);
        holder.getTimeView().setText(time);
        // The tag records which URL this image view currently wants, for the check in onResponse.
        holder.getBannerView().setTag(image_url);
        // The cache key is the cache directory path followed by the decimal hash of the URL.
        String key = PATH.getCacheDir() + image_url.hashCode();
        Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(key);
        if (!BitmapUtil.isBitmapInvalid(bmp))
            holder.getBannerView().setImageBitmap(bmp);
        else {
            VolleyLoader.getInstance().get(image_url, key, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley errorMsg) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // A recycled row may now want a different URL, so the bitmap is applied only
                    // if the request URL still equals the tag.
                    String str = (String) holder.getBannerView().getTag();
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.getRequestUrl().equals(str)) {
                        holder.getBannerView().setImageBitmap(response.mBitmap);
                    }
                }
            });
        }

        // An is_read of 1 marks a read message: the dot becomes INVISIBLE, keeping its space, and
        // the title uses the tertiary color. Any other value shows the dot and uses the primary
        // color.
        if (is_read == 1) {
            holder.getRedPointView().setVisibility(View.INVISIBLE);
            holder.getTitleView().setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            holder.getRedPointView().setVisibility(View.VISIBLE);
            holder.getTitleView().setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        // Runs after the text is set, so an empty or all-space title or time is hidden.
        hideIfEmpty(holder.getTitleView());
        hideIfEmpty(holder.getTimeView());
    }

    public class ViewHolder {

        private TextView titleView;
        private TextView timeView;
        private ImageView bannerView;
        private ImageView redPointView;

        private ViewHolder() {
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView setTitleView(TextView titleView) {
            this.titleView = titleView;
            return titleView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView setTimeView(TextView timeView) {
            this.timeView = timeView;
            return timeView;
        }

        public ImageView getBannerView() {
            return bannerView;
        }

        public ImageView setBannerView(ImageView bannerView) {
            this.bannerView = bannerView;
            return bannerView;
        }

        public ImageView getRedPointView() {
            return redPointView;
        }

        public ImageView setRedPointView(ImageView redPointView) {
            this.redPointView = redPointView;
            return redPointView;
        }
    }
}
