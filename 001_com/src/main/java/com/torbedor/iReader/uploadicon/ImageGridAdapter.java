/*
 * Shows the images inside one bucket as a grid of square, center-cropped thumbnails. Each cell's
 * thumbnail is tagged with its Album and wired to an AlbumClickListener. Images load through
 * ZyImageLoader at 100 dp, and a URL-tag check keeps late results out of recycled cells.
 * Constructing the adapter sets AlbumClickListener.displayType to 1.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.WHRatioImageView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<Album> albums;

    public ImageGridAdapter(Context context, ArrayList<Album> albums) {
        this.albums = albums;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // displayType is static, so this overrides the 0 set by any AlbumListAdapter built
        // earlier.
        AlbumClickListener.displayType = 1;
    }


    private void bindItem(ViewHolder holder, final Album photoInGallery) {
        holder.thumbnail.setTag(photoInGallery);
        // Unlike the album list, no position is written onto the Album here, so a tap reports
        // whatever mPosition the Album already holds.
        holder.thumbnail.setOnClickListener(new AlbumClickListener());
        loadImage(holder,photoInGallery);
    }


    private void loadImage(final ViewHolder holder, final Album photoInGallery) {
        // Tagging the cell with the URL and clearing its bitmap before loading lets the callback
        // below reject results meant for an earlier binding of a recycled cell.
        holder.thumbnail.setTag(R.id.bitmap_str_key, photoInGallery.mCoverUrl);
        holder.thumbnail.setImageBitmap(null);
        int size=Util.dipToPixel2(100);
        ZyImageLoader.getInstance().get(photoInGallery.mCoverUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean immediate) {
                // Invalid bitmaps are discarded, as are results whose URL no longer matches the
                // cell's tag.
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
        ViewHolder holder;
        // A new cell inflates the layout and caches its views in the tag; a reused cell reads them
        // back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.thumbnail = (WHRatioImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.thumbnail.setRatio(1f);// 图像宽高比
            RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            holder.thumbnail.setLayoutParams(params);
            // CENTER_CROP fills the square cell, cropping the longer side of non-square images.
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(holder, albums.get(position));
        return convertView;
    }

    public static class ViewHolder {
        public WHRatioImageView thumbnail;
        public RelativeLayout layout;
    }

}
