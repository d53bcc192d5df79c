// Stand-in for the Weibo SDK share listener (com.sina.weibo.sdk.share.WbShareCallback).
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
