// Stand-in for the DingTalk share SDK message (ddsharemodule.message.DDMediaMessage).
package com.android.dingtalk.share.ddsharemodule.message;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class DDMediaMessage {
    public String mTitle;
    public String mContent;
    public String mThumbUrl;
    public byte[] mThumbData;
    public IMediaObject mMediaObject;

    /** Stores the thumbnail as JPEG bytes. */
    public void setThumbImage(Bitmap bitmap) {
        if (bitmap == null) {
            mThumbData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        mThumbData = out.toByteArray();
    }

    public interface IMediaObject {
    }
}
