/*
 * Holds one album or picture entry for the icon-upload picker and carries it between Android
 * components through Parcelable. An entry has identifiers, names, a cover path kept as a string, a
 * view type and an optional thumbnail Uri. The view type decides the cell size, computed from the
 * display width, and whether isPhotoStyle reports true. Equality and hashing use mAlbumId alone.
 * CREATOR rebuilds an entry by reading fields in the same order that writeToParcel writes them.
 */
package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.app.DeviceInfor;

public class Album implements Parcelable {

    public static final String Object = "Album";

    /**
     * View-type values for mImageType. getmWidth and getmHeight test for the literal 0, so only
     * this value gets album-tile sizing.
     */
    public static final int SHOW_ALUME_STYLE = 0;
    public static final int SHOW_PHOTO_STYLE = 1;

    public String mId;
    public String mAlbumName;
    public String mNamePic;
    public String mCoverUrl;
    public int mNum = 1;
    public int mOrientation = 0;
    /** 当前的视图类型 **/
    public int mImageType = SHOW_ALUME_STYLE;
    public int mPosition = 0;
    public int mAlbumId;
    public String mMimeType;
    public int mPhotoWidth;
    public int mPhotoHeight;
    public boolean hasThum;
    private Uri uri;
    private Uri uri_Thum;

    private int mHeight;

    /**
     * Album style (0) gives a landscape cell three quarters of the width; any other type gives a
     * square. With a 1080 px display, album style yields 360*3/4 = 270 and photo style yields 249.
     */
    public int getmHeight() {
        if(mImageType == 0) {
            return getmWidth() *3/4;
        }
        return getmWidth();
    }

    /**
     * All integer arithmetic. A 1080 px display gives 1080/3 = 360 for album style. Any other type
     * gives 1080*6/26 = 6480/26 = 249; multiplying before dividing keeps the precision.
     */
    public int getmWidth() {
        if(mImageType == 0) {
            return DeviceInfor.DisplayWidth()/3;
        }
        return DeviceInfor.DisplayWidth()*6/26;
    }

    /**
     * Stores source in the private thumbnail field and returns it. createFromParcel uses this and
     * assignUri to restore the two Uri fields.
     */
    public static Uri assignUriThum(Album self, Uri source) {
        Uri result = self.uri_Thum = source;
        return result;
    }

    public static Uri assignUri(Album self, Uri source) {
        Uri result = self.uri = source;
        return result;
    }

    /**
     * 是否是显示图片
     */
    public boolean isPhotoStyle() {
        if (mImageType == SHOW_PHOTO_STYLE) {
            return true;
        }
        return false;
    }

    public Album() {

    }

    public Album(String id, int albumId, String albumName, String thumbPath, int photoType) {
        this.mId = id;
        this.mAlbumId = albumId;
        this.mAlbumName = albumName;
        mCoverUrl = thumbPath;
        this.mImageType = photoType;
    }

    public Album(String precent, String coverPath, String albumName,
                 String namePic, int photoType) {
        this.mId = precent;
        mCoverUrl = coverPath;
        this.mAlbumName = albumName;
        mNamePic = namePic;
        this.mImageType = photoType;
    }

    public Album(String precent, String url, String title, String url_Pic,
                 int photoType, int photoWidth, int photoHeight, String mimeType) {
        mId = precent;
        mCoverUrl = url;
        mAlbumName = title;
        mNamePic = url_Pic;
        mImageType = photoType;
        mPhotoWidth = photoWidth;
        mPhotoHeight = photoHeight;
        mMimeType = mimeType;
    }

    public Album(String url, String title, String url_Pic) {
        mCoverUrl = url;
        mMimeType = title;
        mNamePic = url_Pic;
    }

    /**
     * Kept consistent with equals, since both depend only on mAlbumId. Entries from constructors
     * that never set mAlbumId all share id 0 and compare equal.
     */
    @Override
    public int hashCode() {
        return mAlbumId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Album))
            return false;

        Album other = (Album) o;
        return mAlbumId == other.mAlbumId;
    }

    /**
     * Re-parses mCoverUrl on every call and overwrites the uri field. A Uri restored from a parcel
     * is therefore replaced by the one derived from the cover path.
     */
    public Uri getUri() {

        uri = Uri.parse(this.mCoverUrl);
        return uri;
    }

    public Uri getUriThum() {
        return uri_Thum;
    }

    public void setUriThum(Uri uri_Thum) {
        this.uri_Thum = uri_Thum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match createFromParcel exactly. mPosition, mOrientation,
     * mPhotoWidth, mPhotoHeight and mMimeType are not written, so they come back at their
     * defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mAlbumName);
        dest.writeString(mNamePic);
        dest.writeString(mCoverUrl);
        dest.writeInt(mNum);
        dest.writeInt(mImageType);
        dest.writeInt(mAlbumId);
        // Boxed through writeValue, so the reader casts the returned object back to Boolean. The
        // two Uri values below may be null because writeValue accepts null.
        dest.writeValue(hasThum);
        dest.writeValue(uri);
        dest.writeValue(uri_Thum);
    }

    public static final Parcelable.Creator<Album> CREATOR = new Creator<Album>() {

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }

        @SuppressWarnings("static-access")
        @Override
        public Album createFromParcel(Parcel source) {
            Album album = new Album();
            album.mId = source.readString();
            album.mAlbumName = source.readString();
            album.mNamePic = source.readString();
            album.mCoverUrl = source.readString();
            album.mNum = source.readInt();
            album.mImageType = source.readInt();
            album.mAlbumId = source.readInt();
            album.hasThum = (Boolean) source.readValue(getClass().getClassLoader());
            // assignUri is static; calling it through the instance is what the static-access
            // suppression above covers.
            album.assignUri(album, (Uri) source.readValue(getClass().getClassLoader()));
            album.assignUriThum(album, (Uri) source.readValue(getClass().getClassLoader()));
            return album;
        }
    };
}
