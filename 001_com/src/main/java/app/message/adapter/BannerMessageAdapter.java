/*
 * Renders message rows that show a banner image, a title, a publish time and an unread marker,
 * taking the values from one map per row. MessageAdapter.getView calls setupHolder and then
 * bindItem on the same view, so the shared holder field points at the row being bound when
 * bindItem reads it. setupHolder resets the row to default colors and visibility, and bindItem
 * then overrides them from the row's title, publish_time, is_read and banner_url entries. The
 * banner comes from the loader's cache when a usable bitmap is there. Otherwise it is fetched
 * asynchronously and applied only if the view still shows the same URL.
 */
package app.message.adapter;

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
import com.torbedor.read.edu.R;

import com.torbedor.iReader.tools.BitmapUtil;

import java.util.List;
import java.util.Map;

public class BannerMessageAdapter extends MessageAdapter {

	public BannerViewHolder holder;

	public BannerMessageAdapter(Context context, List<? extends Map<String, ?>> data, int layoutId) {
		super(context, data, layoutId);
	}

	@Override
	public void setupHolder(View view) {
		holder = (BannerViewHolder) view.getTag();
		if (holder == null) {
			holder = new BannerViewHolder();
			holder.banner = (ImageView) view.findViewById(R.id.message_banner);
			holder.title = (TextView) view.findViewById(R.id.common_title);
			holder.time = (TextView) view.findViewById(R.id.common_time);
			holder.redPoint = (ImageView) view.findViewById(R.id.remind_red_point);
			view.setTag(holder);
		}
		
		holder.title.setVisibility(View.VISIBLE);
		holder.time.setVisibility(View.VISIBLE);
		holder.title.setTextColor(Color.rgb(0x33,0x33,0x33));
		holder.redPoint.setVisibility(View.GONE);
	}

	@Override
	public void bindItem(int position, View target) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) getData().get(position);
		String title = (String) data.get("title");
		String time = (String) data.get("publish_time");
		// is_read is unboxed directly, so every row map must carry it as an Integer.
		int isRead = (Integer) data.get("is_read");
		String url = "";
		if (data.get("banner_url") != null) {
			url = (String) data.get("banner_url");
		}
		
		// Captured because the holder field is reassigned as other rows bind before the download
		// answers.
		final BannerViewHolder currentHolder = holder;
		holder.title.setText(title);
		holder.time.setText(time);
		// The URL is stored on the image view so a late response can tell whether this view now
		// shows another row.
		holder.banner.setTag(url);
		
		// The cache file name is the cache directory plus the URL's hash, so rows with the same
		// URL share one cached bitmap.
		final String cachePath = PATH.getCacheDir() + url.hashCode();
		Bitmap cacheBitmap = VolleyLoader.getInstance().getCachedBitmap(cachePath);
		if (BitmapUtil.isRecycled(cacheBitmap)) {
			// Cleared first so a recycled view does not keep the previous row's banner while the
			// new one loads.
			holder.banner.setImageBitmap(null);
			VolleyLoader.getInstance().get(url, cachePath, new ImageListener() {

				@Override
				public void onErrorResponse(ErrorVolley error) {
				}

				@Override
				public void onResponse(ImageContainer container, boolean isImmediate) {
					String realUrl = (String) currentHolder.banner.getTag();
					if (!BitmapUtil.isRecycled(container.mBitmap) && container.getRequestUrl().equals(realUrl)) {// 显示内容是有效则显示
						currentHolder.banner.setImageBitmap(container.mBitmap);
					}
				}
			});
		} else {
			holder.banner.setImageBitmap(cacheBitmap);
		}
		
		// Only the value 1 counts as read; any other value shows the red point and uses the
		// primary text color.
		if (isRead == 1) {
			holder.redPoint.setVisibility(View.INVISIBLE);
			holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
		} else {
			holder.redPoint.setVisibility(View.VISIBLE);
			holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
		}
		
		hideIfEmpty(holder.title);
		hideIfEmpty(holder.time);	
	}

	public class BannerViewHolder {
		public ImageView banner;
		public ImageView redPoint;
		public TextView title;
		public TextView time;
	}
}
