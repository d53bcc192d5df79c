/*
 * Feeds a list of albums to an AdapterView, one row per album, with a cover image, a name and a
 * picture count. getView reuses rows through an AlbumViewHolder. bindView then stores the row
 * position on the album, tags the image with the album and a fresh AlbumClickListener, fills the
 * texts and loads the cover. Covers come from the VolleyLoader memory lookup when present, or else
 * from an asynchronous request whose result is applied only if the image still carries the same
 * cover url. The constructor writes two static fields, so the adapter created last sets them for
 * every instance.
 */
package app.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.read.edu.R;

import app.support.BitmapUtils;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter{
	public Context context;
	public LayoutInflater inflater;
	public ArrayList<Album> albums;
	/**
	 * Last path segment of the storage directory; an album with exactly this name is shown under
	 * the root-directory label.
	 */
	public static String storageDirName;

	public AlbumAdapter(Context context,ArrayList<Album> albums){
		this.context = context;
		this.albums = albums;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Static and shared: AlbumThumbAdapter writes 1 here, so whichever adapter was constructed
		// last decides the value.
		AlbumClickListener.sourceType = 0;
		String storageDir = SDCARD.getStorageDir();
		// Text after the final slash: "/mnt/sdcard" gives "sdcard", and a path ending in a slash
		// gives an empty name.
		storageDirName =  storageDir.substring(storageDir.lastIndexOf('/') + 1, storageDir.length());
	}

	private void loadCover(final AlbumViewHolder holder, Album album){
		// The url is tagged under its own key so the asynchronous callback can tell whether this
		// recycled image view still shows the same album.
		holder.image.setTag(R.id.bitmap_str_key, album.mCoverUrl);
		// Looked up at 150 dp square, the same size the network request below asks for.
		Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(album.mCoverUrl, Util.dipToPixel2(150), Util.dipToPixel2(150));
		if(BitmapUtils.isInvalid(bitmap)){
			// Clears the cover a reused row was showing while the new one loads.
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
                    // Applied only when the response's cache key equals the url now tagged; if the
                    // row was rebound meanwhile, the bitmap is dropped.
                    if (container.mCacheKey.equals(tag)) {
                        holder.image.setImageBitmap(bitmap);
                    }
                }

                // Failures are ignored, leaving the image empty.
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, Util.dipToPixel2(150), Util.dipToPixel2(150));
		}else{
			holder.image.setImageBitmap(bitmap);
		}
	}

	private void bindView(AlbumViewHolder holder, Album album,int position){
		// Position is stored on the album so AlbumClickListener can copy it into
		// TabConfig.position when the image is tapped.
		album.mPosition = position;
		// The plain tag carries the album itself; AlbumClickListener ignores taps on views whose
		// tag is not an Album.
		holder.image.setTag(album);
		holder.image.setOnClickListener(new AlbumClickListener());
		bindTitle(holder, album);
		loadCover(holder, album);
	}

    @SuppressLint("SetTextI18n")
	private void bindTitle(AlbumViewHolder holder, Album album){
		// Null or empty names show blank text, so equals is never called on null.
		if(TextUtils.isEmpty(album.mAlbumName))
			holder.nameText.setText("");
		else
			holder.nameText.setText(album.mAlbumName.equals(storageDirName) ? APP.getString(R.string.upload_icon_album_rootdirectory) : album.mAlbumName);
		// Count followed directly by a localized unit string, with no separator added.
		holder.countText.setText(album.mNum + APP.getString(R.string.upload_icon_album_sheet));
	}

	@Override
	public int getCount() {
		// A null list is reported as empty.
		return albums != null ? albums.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the positions, so an item's id changes when the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder = null;
		// New rows inflate the layout and keep their child views in a holder stored as the row
		// tag; reused rows take the holder back from that tag.
		if(convertView == null){
			holder = new AlbumViewHolder();
			convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
			holder.rootLayout = convertView.findViewById(R.id.upload_icon_item_rl);
			holder.image = (WHRatioImageView)convertView.findViewById(R.id.upload_icon_item_image);
			holder.image.setRatio(1f);
			holder.nameText = (TextView)convertView.findViewById(R.id.upload_icon_item_text);
			holder.countText = (TextView)convertView.findViewById(R.id.upload_icon_item_text2);
			// Replaces the inflated layout params with full width and height wrapped to content.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.image.setLayoutParams(p);
			convertView.setTag(holder);
		}else{
			holder = (AlbumViewHolder)convertView.getTag();
		}
		// Bound on every call, new or reused, so a reused row is overwritten with this album.
		bindView(holder, albums.get(position), position);
		return convertView;
	}

	public static class AlbumViewHolder{
		public WHRatioImageView image;
		public TextView nameText;
		public TextView countText;
		public View rootLayout;//根布局
	}
}
