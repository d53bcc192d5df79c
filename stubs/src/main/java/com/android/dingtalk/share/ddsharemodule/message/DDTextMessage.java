// Stand-in for the DingTalk share SDK text content (ddsharemodule.message.DDTextMessage).
package com.android.dingtalk.share.ddsharemodule.message;

public class DDTextMessage implements DDMediaMessage.IMediaObject {
    public String mText;
}
