// Stand-in for the Weibo SDK image part of a post (com.sina.weibo.sdk.api.ImageObject).
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
