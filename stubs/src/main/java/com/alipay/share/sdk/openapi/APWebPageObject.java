// Stand-in for the Alipay share SDK web page content (com.alipay.share.sdk.openapi.APWebPageObject).
package com.alipay.share.sdk.openapi;

public class APWebPageObject implements APMediaMessage.IMediaObject {
    public String webpageUrl;
}
