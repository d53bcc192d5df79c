/*
 * Feeds albums to an AdapterView as square, center-cropped cover thumbnails with no text. getView
 * reuses rows through AlbumThumbViewHolder, and bindView tags the image with the album, attaches a
 * new AlbumClickListener and loads the cover. The cover comes from the VolleyLoader memory lookup
 * at 100 dp when present, and from an asynchronous request otherwise. Unlike AlbumAdapter it never
 * writes the album's position, so a tap records whatever mPosition the album already holds.
 */
package app.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.read.edu.R;

import app.support.BitmapUtils;

import java.util.ArrayList;

public class AlbumThumbAdapter extends BaseAdapter{
	public LayoutInflater inflater;
	public ArrayList<Album> albums;

	public AlbumThumbAdapter(Context context,ArrayList<Album> albums){
		this.albums = albums;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Static field shared with AlbumAdapter, which writes 0; the adapter built last sets the
		// value for every listener.
		AlbumClickListener.sourceType = 1;
	}

	private void loadCover(final AlbumThumbViewHolder holder, Album album){
		// The url is tagged under its own key so a late response can detect that the row was
		// rebound.
		holder.image.setTag(R.id.bitmap_str_key, album.mCoverUrl);
		Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(album.mCoverUrl, Util.dipToPixel2(100), Util.dipToPixel2(100));
		if(BitmapUtils.isInvalid(bitmap)){
			// Blanks the previous cover of a reused row during the load.
			holder.image.setImageBitmap(null);
			VolleyLoader.getInstance().get("", album.mCoverUrl, new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    if(holder.image == null)
                        return;
                    Bitmap bitmap = container.mBitmap;
                    if(BitmapUtils.isInvalid(bitmap))
                    	return;
                    Object tag = holder.image.getTag(R.id.bitmap_str_key);
                    // Only a response whose cache key matches the current tag is shown; results
                    // for an album the row no longer displays are dropped.
                    if (container.mCacheKey.equals(tag)) {
                        holder.image.setImageBitmap(bitmap);
                    }
                }

                // Errors are ignored and the image stays empty.
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, Util.dipToPixel2(100), Util.dipToPixel2(100));
		}else{
			holder.image.setImageBitmap(bitmap);
		}

	}

	private void bindView(AlbumThumbViewHolder holder, Album album){
		holder.image.setTag(album);
		holder.image.setOnClickListener(new AlbumClickListener());
		loadCover(holder, album);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return albums != null ? albums.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumThumbViewHolder holder = null;
		// New rows inflate and keep their views in a holder stored as the row tag; reused rows
		// read it back.
		if(convertView == null){
			holder = new AlbumThumbViewHolder();
			convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
			holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.upload_icon_item_rl);
			holder.image = (WHRatioImageView)convertView.findViewById(R.id.upload_icon_item_image);
			holder.image.setRatio(1f);
			// Full-width params replace the inflated ones, with height wrapped to content.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			holder.image.setLayoutParams(p);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
		}else{
			holder = (AlbumThumbViewHolder)convertView.getTag();
		}
		// Rebound on every call so a reused row never keeps the previous album.
		bindView(holder, albums.get(position));
		return convertView;
	}

	public static class AlbumThumbViewHolder{
		public WHRatioImageView image;
		public RelativeLayout rootLayout;//根布局
	}
}
