package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/** Fee answer for a chapter pack: chapters startIndex..endIndex, and the owned ranges in assetInfo. */
public class ChapPackFeeInfo implements Serializable {
    public int bookId;
    public String bookName;
    public String downloadURL;
    public String payURL;
    public int startIndex;
    public int endIndex;
    public String assetInfo;
    public int code;
    public String msg;
}
