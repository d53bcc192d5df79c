/*
 * Starts a book share. shareBook checks the book's type, picks a cover image (shrinking a large
 * imported cover into the cache), builds a LocalImageShareRequest and hands it to the Share
 * singleton with this object as the status callback. When Share reports action 7 for a
 * LocalImageShareRequest, onShareStatus opens a ShareChannelPickerDialog, and each chosen channel
 * is shared again with a plain ShareStatus. Every status then reaches onShareResult, an empty hook
 * that subclasses override.
 */
package app.share;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.support.BitmapUtils;
import app.core.StringUtil;
import book.BookShareIds;
import pay.PayUtils;

import org.json.JSONObject;

/**
 * 封装下封装分享流程
 */
public class BookShareHandler extends ShareStatus {

    /**
     * 分享书籍
     *
     * @param s           书籍bookitem
     * @param ctx         上下文
     * @param tempExtInfo 附加属性
     */
    public void shareBook(BookItem s, Activity ctx, String tempExtInfo) {
        // A null book is ignored without any message.
        if (s == null)
            return;
        int type = s.mType;
        boolean isBookMonth = false;
        // Only types 5, 24, 8, 9 and 10 can be shared; any other type shows the local-book tip and
        // returns.
        switch (type) {
            // Type 5 has no break, so after its own checks it falls through to the shared break
            // and carries on below.
            case 5:
                // A type 5 book with ID 0 is refused with the same tip as unsupported types.
                if (s.mBookID == 0) {
                    APP.showToast(R.string.share_local_book_tips);
                    return;
                }
                // isBookMonth can only become true for type 5, when the size check passes and
                // mDownStatus is 0; it later selects the PayUtils cover.
                if (PayUtils.isMonthlyBook(s.mDownTotalSize) && s.mDownStatus == 0) {
                    isBookMonth = true;
                }
            case 24:
            case 8:
            case 9:
            case 10:
                break;
            default:
                APP.showToast(R.string.share_local_book_tips);
                return;
        }
        String name;
        String fileName;
        String author;
        String file;
        String img;
        fileName = PATH.getBookNameNoQuotation(s.mName);
        // The default share text is formatted with the quote-free book name, and the result is
        // passed twice to the request below.
        String content = String.format(ShareUtil.getDefault(), fileName);
        // 分享图标
        String imageUrl = s.mCoverPath;
        // Books with an ID take their cover from a path derived from the book, so only ID 0 books
        // keep mCoverPath.
        if (s.mBookID != 0) {
            String temp = PayUtils.getCoverPath(s.mReadPosition);
            // The PayUtils cover is used only when that file exists; otherwise the cover path for
            // mFile is used.
            if (isBookMonth && FILE.isExist(temp)) {
                imageUrl = temp;
            } else {
                imageUrl = PATH.getBookCoverPath(s.mFile);
            }
            img = imageUrl;
        } else {
            // A .bmp cover is replaced by the default cover path before the size check.
            if (!StringUtil.isEmpty(imageUrl) && imageUrl.endsWith(".bmp")) {
                imageUrl = ShareUtil.getDefaultCoverPath();
            }
            // 导入书过大时，缩小分享图标
            if (FILE.isExist(imageUrl) && FILE.getSize(imageUrl) > 500 * 1024) {
                img = PATH.getCacheDir() + MD5.getMD5(imageUrl);
                Bitmap cacheDefaultImage = VolleyLoader.getInstance().get(ctx,
                        R.drawable.cover_default_new);
                BitmapUtils.saveBitmap(
                        VolleyLoader.getInstance().get(imageUrl, cacheDefaultImage.getWidth(), cacheDefaultImage.getHeight()),
                        img);
            } else {
                img = imageUrl;
            }
        }
        try {
            author = s.mAuthor;
            name = s.mName;
            file = s.mFile;
            int bookID = s.mBookID;
            // The book ID becomes the request key through BookShareIds; img is the cover chosen
            // above and file is the book's file path.
            LocalImageShareRequest request = new LocalImageShareRequest(fileName, content, content, tempExtInfo, ShareUtil.getTypeBook(), BookShareIds.getKey(bookID), img, file);
            request.author = author;
            request.name = name;
            request.bookId = bookID;

            JSONObject object = new JSONObject();
            object.put("id", bookID + "");
            String bookInfo = object.toString();
            // For book ID 123, request.add receives the JSON string {"id":"123"}.
            request.add(bookInfo);

            JSONObject objectExt = new JSONObject();
            objectExt.put("pos", tempExtInfo);

            // For type 5, the resource fields are reloaded from the catalog row for mID. If no row
            // is found or reading fails, they keep their previous values, and Util.close in
            // finally closes the cursor on every path.
            if (s.mType == 5) {
                Cursor cursor = null;
                try {
                    cursor = DBAdapter.getInstance().queryCatalogItemById(s.mID);
                    if (cursor.moveToFirst()) {
                        int resourceTp = cursor.getInt(cursor.getColumnIndex("resource_type"));
                        s.mResourceType = resourceTp;
                        s.mResourceName = cursor.getString(cursor.getColumnIndex("resource_name"));
                        s.mResourceId = cursor.getInt(cursor.getColumnIndex("resource_id"));
                        s.mResourceVersion = cursor.getInt(cursor.getColumnIndex("resource_version"));
                    }
                } catch (Exception e) {

                } finally {
                    Util.close(cursor);
                }
            }
            // Resource type 1 puts the resource ID in "id"; every other type uses the book ID.
            if (s.mResourceType == 1) {
                objectExt.put("id", s.mResourceId + "");
            } else {
                objectExt.put("id", bookID + "");
            }

            // A request that is neither local nor net gets the default cover path as its image
            // URL.
            if (!request.isLocal() && !request.isNet()) {
                request.mImageURL = ShareUtil.getDefaultCoverPath();
            }

            // Any exception thrown while building the request ends the call without sharing.
            Share.getInstance().onShare(ctx, ShareEnum.NONE, request, this, mShareExtra);

        } catch (Exception e) {
        }
    }

    @Override
    public void onShareStatus(MessageReq req, int action, String reqExt) {
        // Action 7 for a LocalImageShareRequest opens the picker; any other action or request type
        // goes to the ShareStatus handling.
        if (action == 7 && req instanceof LocalImageShareRequest) {
            ShareChannelPickerDialog dialog = new ShareChannelPickerDialog(APP.getCurrActivity());
            // The group entry is shown only for NONE_GROUP requests, and the poster entry only
            // when a poster URL is set.
            dialog.setShowGroup(req.mEnum == ShareEnum.NONE_GROUP);
            dialog.setShowPoster(!TextUtils.isEmpty(req.mPosterUrl));
            dialog.setShareListener(new OnShareChosenListener() {

                @Override
                public void onShareChosen(ShareEnum t) {
                    // Choosing Weibo sets isHideEdit to false on the same request object before it
                    // is shared.
                    if (t == ShareEnum.WEIBO) {
                        req.isHideEdit = false;
                    }
                    switch (t) {
                        // Group and poster shares go out without a network check. Other channels,
                        // when the network type is -1, show the poster dialog with the no-network
                        // tip instead.
                        case GROUP:
                        case POSTER:
                            // The channel share reports to a fresh ShareStatus, not to this
                            // handler.
                            Share.getInstance().onShare(APP.getCurrActivity(), t, req, new ShareStatus(), mShareExtra);
                            break;
                        default:
                            if (Device.getNetType() == -1) {
                                ShareUtil.showPosterDialog(req, APP.getString(R.string.tip_share_no_net));
                            } else {
                                Share.getInstance().onShare(APP.getCurrActivity(), t, req, new ShareStatus(), mShareExtra);
                            }
                            break;
                    }
                }
            });
            if (req instanceof ShareImageRequest) {
                dialog.reportExposure(((LocalImageShareRequest) req).exposureInfo);
            }
            // The grid is refreshed after the group and poster flags are set, so it reflects them
            // when shown.
            dialog.refreshGrid();
            dialog.show();
        } else {
            super.onShareStatus(req, action, reqExt);
        }
        // Runs after both branches, whatever the action.
        onShareResult(req, action, reqExt);
    }

    /**
     * Empty hook that receives every status after onShareStatus; WebShareStatus overrides it.
     */
    public void onShareResult(MessageReq req, int action, String reqExt) {
    }

}
