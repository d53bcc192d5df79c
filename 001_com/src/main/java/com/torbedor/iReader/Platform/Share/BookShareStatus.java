/*
 * Checks whether a book item may be shared, picks a cover image for it, builds a LocalImageEntry
 * and passes it to the Share singleton with this object as the status callback. When the share
 * layer reports status 7 for a LocalImageEntry, onShareStatus opens a ShareGridDialog. Picking a
 * channel there calls Share.onShare again with that channel and a new ShareStatus. Every other
 * status goes to the parent handler. Both branches end in onStatusChanged, an empty hook that
 * subclasses override. The inherited isWxFriendSpecial flag is passed on each onShare call.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.WeixinEntrance;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.LocalImageEntry;
import app.core.ShareUIListener;
import app.core.StringUtil;

public class BookShareStatus extends ShareStatus {

    /**
     * A null item returns without a message. Type 5 with book id 0, and any type other than 5, 8,
     * 9, 10 or 24, shows the local-book tip and stops. For type 5 the method also records whether
     * the cartoon download is complete (complete size flag and download status 0), which later
     * decides whether the cartoon picture may serve as the cover.
     */
    public void shareBookItem(BookItem mItem, Activity activity, String pos) {
        if (mItem == null) {
            return;
        }
        boolean flagAllCartoonDown = false;
        switch (mItem.mType) {
            case 5:
                if (mItem.mBookID == 0) {
                    APP.showToast(R.string.share_local_book_tips);
                    return;
                }
                if (CartoonUtil.isCompleteFlag(mItem.mDownTotalSize) && mItem.mDownStatus == 0) {// 动漫下载完成
                    flagAllCartoonDown = true;
                }
                break;
            case 24:
            case 8:
            case 9:
            case 10:
                // 支持分享的图书
                break;
            default:
                //不支持分享的图书提示
                APP.showToast(R.string.share_local_book_tips);
                return;
        }
        String mName = PATH.getBookNameNoQuotation(mItem.mName);
        String leading = String.format(ShareUtil.getDefault(), mName);
        String mPath = mItem.mCoverPath;
        // For an item with a book id, the cartoon share picture for the read position is used only
        // when the download-complete flag is set and the file exists. Otherwise the cover derived
        // from the book file is used. Types 8, 9, 10 and 24 never set the flag, so they always
        // take the book-file cover.
        if (mItem.mBookID != 0) {
            mPath = CartoonUtil.getShareCartoonPicPath(mItem.mReadPosition);
            if (!flagAllCartoonDown || !FILE.isExist(mPath)) {
                mPath = PATH.getBookCoverPath(mItem.mFile);
            }
        } else {
            // Items with book id 0 reach here only as types 8, 9, 10 or 24. A .bmp cover is
            // swapped for the default cover path. A cover larger than 500 * 1024 = 512000 bytes is
            // reloaded at the size of the default cover drawable and saved to the cache directory
            // under the MD5 of its original path, and that cached file becomes the share image.
            if (!StringUtil.isEmpty(mPath) && mPath.endsWith(".bmp")) {
                mPath = ShareUtil.getDefaultCoverPath();
            }
            if (FILE.isExist(mPath) && FILE.getSize(mPath) > 500 * 1024) {
                String bigCoverPath = mPath;
                mPath = PATH.getCacheDir() + MD5.getMD5(bigCoverPath);
                Bitmap idefault = VolleyLoader.getInstance().get(activity,
                                                                 R.drawable.cover_default_new);
                int width = idefault.getWidth();
                int height = idefault.getHeight();
                BitmapUtil
                        .saveBitmapToFile(VolleyLoader.getInstance().get(bigCoverPath, width, height),
                                          mPath);
            }
        }
        // Any exception while building or sending the entry is swallowed, so the share silently
        // does not happen.
        try {
            // Both description arguments get the formatted leading text, and the share URL is
            // built from the book id, which is 0 for local items.
            final LocalImageEntry entry = new LocalImageEntry(mName, leading, leading, pos, ShareUtil
                    .getTypeBook(), WeixinEntrance.buildShareUrl(mItem.mBookID), mPath, mItem.mFile);
            entry.label = mItem.mAuthor;
            entry.url = mItem.mName;
            entry.position = mItem.mBookID;
            JSONObject idJson = new JSONObject();
            idJson.put("id", String.valueOf(mItem.mBookID));
            entry.add(idJson.toString());
            JSONObject posJson = new JSONObject();
            posJson.put("pos", pos);
            //动漫原书id
            if (mItem.mType == 5) {
                // For cartoons, the catalog row for mItem.mID fills the resource fields on the
                // item itself, so the caller's BookItem is changed. A failed query is ignored, and
                // the cursor is closed in finally either way.
                Cursor cursor = null;
                try {
                    cursor = DBAdapter.getInstance().queryCatalogItemById(mItem.mID);
                    if (cursor.moveToFirst()) {
                        mItem.mResourceType = cursor.getInt(cursor.getColumnIndex("resource_type"));
                        mItem.mResourceName = cursor.getString(cursor.getColumnIndex("resource_name"));
                        mItem.mResourceId = cursor.getInt(cursor.getColumnIndex("resource_id"));
                        mItem.mResourceVersion = cursor.getInt(cursor.getColumnIndex("resource_version"));
                    }
                } catch (Exception e) {
                } finally {
                    Util.close(cursor);
                }
            }
            // A resource type of 1 puts the resource id under "id" instead of the book id.
            if (mItem.mResourceType == 1) {
                posJson.put("id", String.valueOf(mItem.mResourceId));
            } else {
                posJson.put("id", String.valueOf(mItem.mBookID));
            }

            // The image is kept when the entry reports itself as local or network. Otherwise the
            // image URL falls back to the default cover path.
            boolean isShareLocalImg = false;
            if (entry.isLocal()) {
                isShareLocalImg = true;
            } else if (entry.isNet()) {
                isShareLocalImg = true;
            }
            if (!isShareLocalImg) {
                entry.mImageURL = ShareUtil.getDefaultCoverPath();
            }
            // ShareEnum.NONE with this as the callback means the result returns to onShareStatus
            // below.
            Share.getInstance().onShare(activity, ShareEnum.NONE, entry, this, isWxFriendSpecial);
        } catch (Exception e) {
        }
    }

    @Override
    public void onShareStatus(MessageReq msg, int status, String error) {
        // The group option is enabled only when the message's enum is NONE_GROUP. The poster
        // option is enabled only when a poster URL is present.
        if (status == 7 && msg instanceof LocalImageEntry) {
            final ShareGridDialog dialog = new ShareGridDialog(APP.getCurrActivity());
            dialog.setShareGroupEnable(msg.mEnum == ShareEnum.NONE_GROUP);
            dialog.setSharePosterEnable(!TextUtils.isEmpty(msg.mPosterUrl));
            dialog.setUIListenerShare(new ShareUIListener() {
                @Override
                public void onShareSelected(final ShareEnum share_enum) {
                    // Choosing Weibo clears isHideEdit on the shared message before it is sent.
                    if (share_enum == ShareEnum.WEIBO) {
                        msg.isHideEdit = false;
                    }
                    // Poster and group shares go straight to Share. Every other channel first
                    // checks the network: net type -1 opens the poster dialog with the no-network
                    // tip instead of sharing.
                    switch (share_enum) {
                        case POSTER:
                        case GROUP:
                            Share.getInstance().onShare(APP.getCurrActivity(), share_enum, msg, new ShareStatus(), isWxFriendSpecial);
                            break;
                        default:
                            if (Device.getNetType() == -1) {
                                ShareUtil.showPosterDialog(msg, APP.getString(R.string.tip_share_no_net));
                            } else {
                                Share.getInstance().onShare(APP.getCurrActivity(), share_enum, msg, new ShareStatus(), isWxFriendSpecial);
                            }
                            break;
                    }
                }
            });
            if (msg instanceof LocalImageEntry) {
                dialog.reportExposure(((LocalImageEntry) msg).exposureInfo);
            }
            dialog.updateShareGrid();
            dialog.show();
        } else {
            super.onShareStatus(msg, status, error);
        }
        // Runs after both branches, so subclasses see every status, including 7.
        onStatusChanged(msg, status, error);
    }

    /**
     * 用于分享结果状态变化的回调
     */
    public void onStatusChanged(final MessageReq msg, final int status, String error) {
    }
}
