// Stand-in for the QQ wallet SDK pay request (com.tencent.mobileqq.openpay.data.pay.PayApi): the order's fields.
package com.tencent.mobileqq.openpay.data.pay;

public class PayApi {
    public String appId;
    public String tokenId;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
}
