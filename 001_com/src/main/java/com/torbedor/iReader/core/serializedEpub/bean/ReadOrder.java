package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/** A read/download order from a web page: what to fetch, its catalog and its charging. */
public class ReadOrder implements Serializable {
    public String action;
    public DownloadInfo downloadInfo;
    public BookCatalog bookCatalog;
    public ChargingInfo chargingInfo;
    public ChapPackFeeInfo mChapPackInfo;
    public AdInfo mAdInfo;
    public String mPreReadValue;

    public static class AdInfo implements Serializable {
        public String mUrl;
        public String mDesc;
    }
}
