package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

public class ChargingInfo implements Serializable {
    public float price;
    public int feeType;
    public int nextCacheMaxNum;
    public String orderUrl;
    public String discountInfo;
}
