/*
 * Parses an order object, requests an order ID from its Url and hands itself on for payment.
 * execute relies on parseFromJson having run, since it copies reqType into purpose and
 * requestOrderId fetches payUrl. On status "ok" the whole object is sent in message 609 inside a
 * Bundle under "feeHuaFuBao", which is why it is Serializable; a failed request, another status or
 * unreadable JSON posts 602 with failCode.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.APP.ProgressDialogListener;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.core.FeeStrings;
import app.core.HttpEventListener;

public class HuaFuBaoFee extends FeeBase implements Serializable {
    private String merId = "";
    private String merchantName = "";
    /**
     * Taken from OrderDate, or today's date as yyyyMMdd when that key is absent or empty.
     */
    private String orderDate = "";
    private String payUrl = "";
    /**
     * Set when Price parses to more than 200: "250" sets it, "200" does not.
     */
    private boolean priceOverLimit = false;
    private String price = "";
    private String random = "";
    private String smsContent = "";
    private String status = "";
    private String userName = "";
    /** What the charge is for, as reqType (1 chapters, 2 a book). */
    public int purpose;

    @Override
    public boolean parseFromJson(JSONObject jb) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // Fields assigned before a failing key stay set even when false is returned; a non-integer
        // Price throws in parseInt only after all strings are read.
        this.userName = Account.getInstance().getUserName();
        try {
            this.orderDate = jb.optString("OrderDate");
            if (TextUtils.isEmpty(this.orderDate)) {
                this.orderDate = formatter.format(new Date());
            }
            this.merId = jb.getString("MerId");
            this.smsContent = jb.getString("SmsContent");
            this.price = jb.getString("Price");
            this.payUrl = jb.getString("Url");
            if (Integer.parseInt(this.price) > 200) {
                this.priceOverLimit = true;
            }
            return true;
        } catch (Exception e) {
            LOG.E("ireader2", "FeeHuaFuBao initFormJson error");
            return false;
        }
    }

    @Override
    public void execute() {
        // purpose keeps reqType as it was at execute time and travels with the serialized object.
        purpose = reqType;
        requestOrderId();
    }

    /** The order is paid in the HuaFuBao app, which this app does not hold: its install is offered (610). */
    public void startPay() {
        APP.sendEmptyMessage(610);
    }

    public void clear() {
    }

    @Override
    public void showCancelableProgress(String str) {
        APP.showProgressDialog(FeeStrings.orderingTip, new ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                APP.sendEmptyMessage(603);
            }
        }, null);
    }

    public boolean isOverLimit() {
        return this.priceOverLimit;
    }

    public void requestOrderId() {
        CacheHttpClient cacheClient = new CacheHttpClient();
        cacheClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                switch (event) {
                    case 0:
                        LOG.E("ireader2", "reqOrderID error:" + data);
                        APP.sendMessage(602, HuaFuBaoFee.this.failCode, 0);
                        return;
                    case 5:
                        try {
                            JSONObject jo = (JSONObject) new JSONTokener((String) data).nextValue();
                            HuaFuBaoFee.setStatus(HuaFuBaoFee.this, jo.getString("status"));
                            HuaFuBaoFee.setRandom(HuaFuBaoFee.this, jo.getString("random"));
                            // Both status and random must be present, else the catch posts 602;
                            // status is compared ignoring case, so "OK" also succeeds.
                            if (HuaFuBaoFee.getStatus(HuaFuBaoFee.this).equalsIgnoreCase("ok")) {
                                Message msgOK = Message.obtain();
                                msgOK.what = 609;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("feeHuaFuBao", HuaFuBaoFee.this);
                                msgOK.setData(bundle);
                                APP.sendMessage(msgOK);
                                return;
                            }
                            APP.sendMessage(602, HuaFuBaoFee.this.failCode, 0);
                            return;
                        } catch (Exception e) {
                            LOG.E("ireader2", "reqOrderID error:json");
                            APP.sendMessage(602, HuaFuBaoFee.this.failCode, 0);
                            return;
                        }
                    default:
                        return;
                }
            }
        });
        // payUrl gets the app's URL parameters appended; it stays empty unless parseFromJson
        // reached the Url key.
        cacheClient.get2(URL.appendURLParam(this.payUrl));
    }

    public static String setStatus(HuaFuBaoFee obj, String status) {
        obj.status = status;
        return status;
    }

    public static String setRandom(HuaFuBaoFee obj, String random) {
        obj.random = random;
        return random;
    }

    public static String getStatus(HuaFuBaoFee obj) {
        return obj.status;
    }
}
