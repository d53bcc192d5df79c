// Stand-in for the DingTalk share SDK message (ddsharemodule.message.DDMediaMessage).
package com.android.dingtalk.share.ddsharemodule.message;

public class DDMediaMessage {
    public String mTitle;
    public String mContent;
    public String mThumbUrl;
    public byte[] mThumbData;
    public IMediaObject mMediaObject;

    public interface IMediaObject {
    }
}
