// Stand-in for the Alipay share SDK text content (com.alipay.share.sdk.openapi.APTextObject).
package com.alipay.share.sdk.openapi;

public class APTextObject implements APMediaMessage.IMediaObject {
    public String text;
}
