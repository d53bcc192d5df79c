/*
 * When a share channel is picked, records the channel and hides editing on the pending request,
 * fills in its text, then posts the real share to the main thread with the stored status.
 */
package com.torbedor.iReader.Platform.Share;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.core.ShareSelectListener;
import app.core.StringUtil;

public class ShareCallback implements ShareSelectListener {
  private final ShareStatus shareStatus;
  private final MessageReq req;

  public ShareCallback(ShareStatus shareStatus, MessageReq req) {
    this.shareStatus = shareStatus;
    this.req = req;
  }

  @Override
  public void onShareSelected(ShareEnum channel, String content, String imageUrl) {
    req.mEnum = channel;
    req.isHideEdit = true;
    // The image URL is copied only for note requests and only when non-empty, so an existing image
    // is kept otherwise.
    if (req instanceof MessageReqNote && !StringUtil.isEmpty(imageUrl))
      ((MessageReqNote) req).mImageURL = imageUrl;

    // Blank text falls back to the summary, then to the request's current content.
    if (StringUtil.isBlank(content)) content = req.mSummary;
    if (StringUtil.isBlank(content)) content = req.mContent;
    req.mContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(content);

    // Posting to a main-looper Handler runs the share on the UI thread whichever thread calls
    // this.
    new Handler(Looper.getMainLooper()).post(new ShareRunnable(this));
  }

  private class ShareRunnable implements Runnable {
    private final ShareCallback shareCallback;

    public ShareRunnable(ShareCallback shareCallback) {
      this.shareCallback = shareCallback;
    }

    @Override
    public void run() {
      // Uses the activity current when this runs, not when the channel was selected.
      Share.getInstance().onShare(APP.getCurrActivity(), req.mEnum, req, shareStatus, shareStatus.isWxFriendSpecial);
    }
  }
}
