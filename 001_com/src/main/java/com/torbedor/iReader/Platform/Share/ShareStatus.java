/*
 * Turns a share result code into user feedback: toasts, an error poster dialog, or a follow-up
 * dialog that starts another share. Code 7 opens a grid of share targets and shares the message
 * again through Share with a fresh ShareStatus; code 8 opens a card dialog built from the
 * message's fields, writes the user's edited text back into the message and calls
 * Share.onEditedShare on the main thread with this instance. The two public flags affect only the
 * grid path of code 7.
 */
package com.torbedor.iReader.Platform.Share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.read.edu.R;

import app.core.ImageEntry;
import app.core.LocalImageEntry;
import app.core.ShareSelectListener;
import app.core.ShareUIListener;
import app.core.StringUtil;

public class ShareStatus implements IShareStatus {
    /**
     * Defaults to true; when false and Weibo is chosen from the grid, the message's isHideEdit is
     * set to false.
     */
    public boolean bookShelfMoreBookHideEdit = true;
    /**
     * Handed unchanged to Share.onShare from the share grid.
     */
    public boolean isWxFriendSpecial;


    public ShareStatus() {
    }

    @Override
    public void onShareStatus(final MessageReq message, final int errType, final String errMsg) {
        switch (errType) {
            case 11:
                // Codes 11 and 12 show the poster dialog with a tip string when the message asks
                // for error posters, otherwise a fixed toast.
                if (message.showErrorPoster) {
                    ShareUtil.showPosterDialog(message, APP.getString(R.string.tip_share_no_install));
                } else {
                    APP.showToast("应用未安装");
                }
                break;
            case 12:
                if (message.showErrorPoster) {
                    ShareUtil.showPosterDialog(message, APP.getString(R.string.tip_share_no_net));
                } else {
                    APP.showToast("网络异常，请稍后重试");
                }
                break;
            case 0:
                // Success is announced for every target except OTHER and SMS.
                if (message.mEnum != ShareEnum.OTHER && message.mEnum != ShareEnum.SMS) {
                    APP.showToast("分享成功");
                }
                break;
            case 2:
                APP.showToast(errMsg);
                break;
            case 1:
                APP.showToast(APP.getString(R.string.share_shareto_repeat));
                break;
            case 5:
                APP.showToast(APP.getString(R.string.weixin_share_file_max));
                break;
            case 6:
            // Codes 2, 6 and 10 show the caller's message text directly.
            case 10:
                APP.showToast(errMsg);
                break;
            case 7:
                // Without a current activity nothing is shown for code 7.
                if (APP.getCurrActivity() != null) {
                    final ShareGridDialog dialog = new ShareGridDialog(APP.getCurrActivity());
                    // The group entry is enabled only when the message's target is NONE_GROUP, the
                    // poster entry only when a poster URL is present.
                    dialog.setShareGroupEnable(message.mEnum == ShareEnum.NONE_GROUP);
                    dialog.setSharePosterEnable(!TextUtils.isEmpty(message.mPosterUrl));
                    dialog.setUIListenerShare(new ShareUIListener() {
                        @Override
                        public void onShareSelected(ShareEnum shareId) {

                            if(shareId==ShareEnum.WEIBO&&!bookShelfMoreBookHideEdit){
                                message.isHideEdit=bookShelfMoreBookHideEdit;
                            }
                            switch (shareId) {
                                case GROUP:
                                case POSTER:
                                    // Each re-share gets a new ShareStatus with default flags, so
                                    // its result is handled without this instance's bookshelf
                                    // flag; isWxFriendSpecial is passed on directly.
                                    Share.getInstance().onShare(APP.getCurrActivity(), shareId, message, new ShareStatus(), isWxFriendSpecial);
                                    break;
                                default:
                                    // Group and poster shares skip this check; every other target
                                    // needs Device.getNetType() to return something other than -1
                                    // before sharing.
                                    if (Device.getNetType() != -1) {
                                        Share.getInstance().onShare(APP.getCurrActivity(), shareId, message, new ShareStatus(), isWxFriendSpecial);
                                    } else {
                                        if (message.showErrorPoster) {
                                            ShareUtil.showPosterDialog(message, APP.getString(R.string.tip_share_no_net));
                                        } else {
                                            APP.showToast("网络异常，请稍后重试");
                                        }
                                    }
                                    break;
                            }


                        }
                    });
                    if (message instanceof ImageEntry) {
                        dialog.reportExposure(((ImageEntry) message).exposureInfo);
                    }
                    dialog.updateShareGrid();
                    dialog.show();
                }
                break;
            case 8:
                // Only note messages replace this default share type.
                ShareType shareTyle = ShareType.SHARE_TYPE_IDEA;
                Bundle buildBd = null;
                if (message instanceof MessageReqNote) {
                    final MessageReqNote note = (MessageReqNote) message;
                    buildBd = ShareCardDialog.buildArguments(note.mTitle, note.mBookName, note.mBookId, note.mChapterId, note.mSummary, note.mContent,
                            note.mAuthor, note.mBookUrl, note.mImageURL, note.mIconPath, note.mVoteNum, note.mNoteType);
                    shareTyle = message.mShareType;
                } else if (message instanceof LocalImageEntry) {
                    LocalImageEntry note = (LocalImageEntry) message;
                    // For local images the url and position fill the second and third argument
                    // slots; unused slots get empty strings, 0 and -1.
                    buildBd = ShareCardDialog.buildArguments(note.mTitle, note.url, String.valueOf(note.position), "", "", "", "", "", "", "", 0, -1);
                } else {
                    buildBd = ShareCardDialog.buildArguments(message.mTitle, "", "", "", "", "", "", "", "", "", 0, -1);
                }

                ShareCardDialog dialog = new ShareCardDialog(APP.getCurrActivity(), R.array.alert_btn_share, new ShareSelectListener() {
                    @Override
                    public void onShareSelected(ShareEnum type, String shareContent, String image) {
                        message.mEnum = type;
                        // Any share started from the card dialog hides the edit step.
                        message.isHideEdit=true;
                        if (message instanceof MessageReqNote && !StringUtil.isEmpty(image)) {
                            ((MessageReqNote) message).mImageURL = image;
                        }
                        // Falls back from the dialog text to the summary, then to the content; if
                        // all are blank, the blank text is still converted and stored.
                        if (StringUtil.isBlank(shareContent)) {
                            shareContent = message.mSummary;
                        }
                        if (StringUtil.isBlank(shareContent)) {
                            shareContent = message.mContent;
                        }
                        message.mContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(shareContent);
                        // Posting to the main looper runs onEditedShare on the UI thread whatever
                        // thread the dialog listener is called on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Share.getInstance().onEditedShare(APP.getCurrActivity(), message, ShareStatus.this);
                            }
                        });
                    }

                }, buildBd, shareTyle);
                dialog.show();
                break;
            default:
                break;
        }
    }

    public void setBookShelfMoreBookHideEdit(boolean bookShelfMoreBookHideEdit) {
        this.bookShelfMoreBookHideEdit = bookShelfMoreBookHideEdit;
    }

    public void setIsWxFriendSpecial(boolean isWxFriendSpecial) {
        this.isWxFriendSpecial = isWxFriendSpecial;
    }
}
