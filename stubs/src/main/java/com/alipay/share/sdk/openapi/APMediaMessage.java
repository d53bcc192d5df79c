// Stand-in for the Alipay share SDK message (com.alipay.share.sdk.openapi.APMediaMessage).
package com.alipay.share.sdk.openapi;

public class APMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
