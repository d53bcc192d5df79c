/*
 * Feeds a list of gallery buckets to an Android adapter view. Each row shows the bucket's cover,
 * its name and its image count, and its thumbnail carries the Album as a tag with an
 * AlbumClickListener attached. Rows reuse their views through AlbumViewHolder. Covers load
 * asynchronously through ZyImageLoader, and a URL tag on the thumbnail keeps late results out of
 * recycled rows. Constructing the adapter sets AlbumClickListener.displayType to 0 and caches the
 * storage directory's last path segment, which bindName uses for naming.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Album> albums;
    private Context context;
    /**
     * Static and rewritten by every constructor, so all instances share the value computed by the
     * latest one.
     */
    private static String storageDirName;

    public AlbumListAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlbumClickListener.displayType = 0;
        String DCIMFolder = SDCARD.getStorageDir();
        // Keeps the text after the last '/', e.g. "/storage/emulated/0/DCIM" gives "DCIM"; a path
        // ending in '/' gives "".
        storageDirName = DCIMFolder.substring(DCIMFolder.lastIndexOf('/') + 1, DCIMFolder.length());
    }

    @SuppressLint("SetTextI18n")
    private void bindName(AlbumViewHolder holder, Album photoInGallery) {
        // A missing name shows as blank text rather than leaving the recycled row's previous name.
        if (TextUtils.isEmpty(photoInGallery.mAlbumName)) {
            holder.nameText.setText("");
        } else {
            // A bucket whose name equals the storage directory's last segment is shown under the
            // root-directory label instead of its raw name.
            holder.nameText.setText(photoInGallery.mAlbumName.equals(storageDirName)
                    ? APP.getString(R.string.upload_icon_album_rootdirectory) : photoInGallery.mAlbumName);
        }
        // The count text is the number followed by the localized unit string, so 12 images show as
        // "12" plus that unit.
        holder.countText.setText(photoInGallery.mNum + APP.getString(R.string.upload_icon_album_sheet));
    }

    private void bindItem(final AlbumViewHolder holder, Album photoInGallery, int position) {
        // The position is written onto the Album so AlbumClickListener can copy it into
        // UploadIconUtils.selectedPosition on tap.
        photoInGallery.mPosition = position;
        holder.thumbnail.setTag(photoInGallery);
        // A fresh listener is attached on every bind; it reads the Album from the tag set just
        // above.
        holder.thumbnail.setOnClickListener(new AlbumClickListener());
        bindName(holder, photoInGallery);
        loadCover(holder,photoInGallery);
    }

    private void loadCover(final AlbumViewHolder holder, final Album photoInGallery) {
        // The URL tag is set and the old bitmap cleared before the request, so a recycled row
        // shows nothing rather than the previous bucket's cover until its own arrives.
        holder.thumbnail.setTag(R.id.bitmap_str_key, photoInGallery.mCoverUrl);
        holder.thumbnail.setImageBitmap(null);
        int size=Util.dipToPixel2(150);
        ZyImageLoader.getInstance().get(photoInGallery.mCoverUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean immediate) {
                // A result is dropped if the bitmap is invalid or its URL no longer matches the
                // tag, which happens when the row was rebound to another bucket while the load was
                // running.
                if (holder.thumbnail == null || BitmapUtil.isBitmapInvalid(bitmap) || !url.equals(holder.thumbnail.getTag(R.id.bitmap_str_key))) {
                    return;
                }
                holder.thumbnail.setImageBitmap(bitmap);
            }
            @Override
            public void onError(Exception error, String lastCacheKey, Drawable errorDrawable) {

            }
        },size,size, null);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (albums != null) ? albums.size() : 0;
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
        AlbumViewHolder holder;
        // A new row inflates the layout, looks up its views once and stores them as the view's
        // tag; a reused row takes them back from that tag.
        if (convertView == null) {
            holder = new AlbumViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.itemLayout = convertView.findViewById(R.id.upload_icon_item_rl);
            holder.thumbnail = (WHRatioImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.thumbnail.setRatio(1f);// 图像宽高比
            holder.nameText = (TextView) convertView.findViewById(R.id.upload_icon_item_text);
            holder.countText = (TextView) convertView.findViewById(R.id.upload_icon_item_text2);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.thumbnail.setLayoutParams(params);
            convertView.setTag(holder);
        } else{
            holder = (AlbumViewHolder) convertView.getTag();
        }
        bindItem(holder, albums.get(position), position);
        return convertView;
    }

    public static class AlbumViewHolder {
        public View itemLayout;
        public WHRatioImageView thumbnail;
        public TextView nameText;
        public TextView countText;
    }

}
