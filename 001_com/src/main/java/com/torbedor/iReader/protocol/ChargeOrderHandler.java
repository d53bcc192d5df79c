/*
 * Turns order and recharge messages, given as JSON, into fee actions. order handles book and
 * chapter purchases, recording download and magazine data in AutoOrderFeeManager before either
 * signalling through APP.sendMessage or starting a payment via handleCharging. recharge starts a
 * payment directly, and readGroupOrder handles album purchases and subscriptions through
 * VoiceFeeManager. handleCharging picks a FeeBase implementation by channel string and executes
 * it. One per-instance flag, payecoEnabled, blocks repeat requests on one channel for ten seconds.
 */
package com.torbedor.iReader.protocol;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.fee.PayecoFeeChannel;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.iReader.voice.fee.VoiceFeeManager;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.BookUrlBuilder;
import app.core.HttpEventListener;
import app.core.PayConfig;
import app.core.PayInfoFee;
import app.core.PayOrder;
import app.core.SmsFeeItem;
import app.core.UnionPayFee;
import app.core.WeixinFee;

/**
 * 此类用来处理充值相关动作
 */
public class ChargeOrderHandler {

    /**
     * Cleared when the throttled channel starts a fee and set back by a delayed task on the
     * application handler; setPayecoEnabled can also write it.
     */
    private boolean payecoEnabled = true; //防止不断点击充值
    /**
     * Delay before payecoEnabled is restored: 10 * 1000 ms = 10 s.
     */
    private long payecoDelayHandleMS = 10 * 1000L;
    /**
     * In handleBuyAction a second action part equal to this value is bought without a channel
     * check.
     */
    private static final String FREE_FEE_TYPE = "0";

    /**
     * 充值
     *
     * @param reqType 1 章节充值；2 书籍充值
     */
    private void handleCharging(String channel, JSONObject chargingObj, int reqType) {
        // Stays null when the channel is unknown, or is the throttled channel while payecoEnabled
        // is false; the else branch below then runs.
        com.torbedor.iReader.core.fee.FeeBase feeInterface = null;
        if (channel.equalsIgnoreCase("sms4")) {
            // SmsFeeItem is imported from app.core, so sms4 and sms5 build the same class; they
            // differ only in sms4 skipping the progress dialog below.
            feeInterface = new SmsFeeItem();
        } else if (channel.equalsIgnoreCase("sms5")) {
            feeInterface = new app.core.SmsFeeItem();
        } else if (channel.equalsIgnoreCase("alipay")) {
            feeInterface = new PayInfoFee();
        } else if (channel.equalsIgnoreCase("unicom_wo")) {
            feeInterface = new PayOrder();
        } else if (channel.equalsIgnoreCase("weixin")) {
            feeInterface = new WeixinFee();
        } else if (channel.equalsIgnoreCase("qqwallet")) {
            feeInterface = new PayConfig();
        } else if (channel.equalsIgnoreCase("payeco") && payecoEnabled) {
            this.payecoEnabled = false;
            feeInterface = new PayecoFeeChannel();
            // Until this task runs, a second request on this channel finds payecoEnabled false and
            // gets no fee object.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    payecoEnabled = true;
                }
                // 10s后允许充值渠道处理再次充值
            }, payecoDelayHandleMS);
        }
        // parseFromJson must succeed before reqType is set and execute is called; a parse failure
        // takes the same path as an unknown channel.
        if (feeInterface != null && feeInterface.parseFromJson(chargingObj)) {
            feeInterface.reqType = reqType;
            if (!channel.equalsIgnoreCase("sms4")) {
                feeInterface.showCancelableProgress(APP.getString(R.string.dealing_tip));
            }
            feeInterface.execute();
        } else {
            // 602 is sent only while payecoEnabled is true, so it is skipped for a throttled
            // repeat and also when the throttled channel's own parse fails after the flag was
            // cleared.
            if (payecoEnabled) APP.sendMessage(602, reqType, 0);
        }
    }

    /**
     * 解析channel分割字段
     */
    private String[] splitChannels(String str) {
        // Null input yields null rather than an empty array, and callers check for it.
        if (str != null) {
            return str.split(",");
        } else {
            return null;
        }
    }

    private String[] splitUnderscore(String str) {
        if (str != null) {
            return str.split("_");
        } else {
            return null;
        }
    }

    /**
     * Splits sourc on commas and looks for an exact, case-sensitive match of dest; e.g. sourc
     * "10,12" with dest "12" gives true, with dest "1" false. A null sourc or dest gives false.
     */
    private boolean containsChannel(String sourc, String dest) {
        String[] channels = splitChannels(sourc);
        if (channels != null) {
            if (dest == null) return false;
            for (int j = 0; j < channels.length; j++) {
                if (dest.equals(channels[j])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * optString turns missing keys into empty strings, so the map always holds all five entries;
     * the runnable runs after the bookshelf call.
     */
    private void addToBookshelf(JSONObject data, Runnable runnable) {
        HashMap<String, String> statMap = new HashMap<>();
        statMap.put("type", data.optString("reqType"));
        statMap.put("albumId", data.optString("albumId"));
        statMap.put("player", data.optString("player"));
        statMap.put("albumName", data.optString("albumName"));
        statMap.put("pic", data.optString("pic"));
        PluginRely.add2Bookshelf(statMap);
        if (runnable != null) {
            runnable.run();
        }
    }

    public void order(JSONObject jo) {
        try {
            JSONObject data = jo.getJSONObject("Data");
            JSONObject dataCatlog = data.optJSONObject("bookCatalog");
            JSONObject downInfo = data.getJSONObject("DownloadInfo");
            int chargingType = downInfo.getInt("Type");
            // Only a catalog with bookType 1 and a download Type of 2 goes to ReadOrderDispatcher,
            // which receives the whole message; nothing below runs then.
            boolean chargeByCatlog = (dataCatlog != null && dataCatlog.optInt("bookType") == 1 && chargingType == 2);
            if (chargeByCatlog) {
                // 使用新版章节计费
                ReadOrderDispatcher.getInstance().handlePushMessage(jo);
                return;
            }

            String downloadUrl = URL.appendURLParam(downInfo.getString("DownloadUrl"));
            String downloadEBK3Url = downInfo.getString("Ebk3DownloadUrl");

            String feeName = Util.getLegalFileName(downInfo.getString("FileName"));
            String filePath = PATH.getBookDir() + feeName;
            int feeId = downInfo.getInt("FileId");
            int bookType = 0;

            int feeUnit = downInfo.getInt("FeeUnit");
            int opDataType = -1;
            // Recorded before any branch, so the fee manager holds this URL even if later parsing
            // throws.
            AutoOrderFeeManager.getInstance().setCurrFeeDownloadURL(downloadUrl);

            if (downInfo.has("ChapterId")) {
                // A non-empty EBK3 URL takes priority; otherwise only an .epub path records fee
                // info, using the plain download URL.
                if (downloadEBK3Url.length() > 0) {
                    AutoOrderFeeManager.getInstance().setCurrFeeInfo(feeId, filePath,
                            URL.appendURLParam(downloadEBK3Url));
                } else if (filePath != null && filePath.endsWith(".epub")) {
                    AutoOrderFeeManager.getInstance().setCurrFeeInfo(feeId, filePath,
                            URL.appendURLParam(downloadUrl));
                }
            }

            String magazineName = "";
            int magazineId = 0;
            int magazineVersion = 0;
            // Without a catalog the magazine map is still stored, holding an empty name and zeros.
            if (dataCatlog != null) {
                JSONObject dataCatlogItem = dataCatlog.optJSONObject("data");
                bookType = dataCatlog.optInt("type");
                if (dataCatlogItem != null) {
                    magazineName = dataCatlogItem.optString("genreName");
                    magazineId = dataCatlogItem.optInt("genreId");
                    magazineVersion = dataCatlogItem.optInt("orderId");
                }
            }

            HashMap<String, Object> magazineInfo = new HashMap<String, Object>();
            magazineInfo.put("resourceName", magazineName);
            magazineInfo.put("resourceId", magazineId);
            magazineInfo.put("resourceType", bookType);
            magazineInfo.put("resourceVersion", magazineVersion);
            AutoOrderFeeManager.getInstance().setEBK3MagazineInfo(magazineInfo);

            JSONObject dataCharging = data.getJSONObject("Charging");
            // FeeType arrives as a string; a non-numeric value throws and the catch below logs
            // only "do_order".
            int feeType = Integer.parseInt(dataCharging.getString("FeeType"));
            // -1 and 2 take the no-charge path, 1 starts a payment, and other values are only
            // logged.
            if (feeType == -1 || feeType == 2) {
                if (dataCharging.has("IsWarn")) {
                    boolean s = dataCharging.getBoolean("IsWarn");
                    AutoOrderFeeManager.getInstance().setAutoOrderBook(feeId, s);
                }

                if (bookType != 2) {
                    // feeUnit 10 gives opDataType 1, any other unit 0; e.g. feeUnit 10 sends
                    // sendMessage(601, 1, 1).
                    opDataType = feeUnit == 10 ? 1 : 0;
                    APP.sendMessage(601, 1, opDataType);
                } else {
                    //漫画
                    int chapterId = downInfo.getInt("ChapterId");
                    String paintId = CartoonHeadManager.getInstance().updateTaskUrl(downloadUrl,
                            String.valueOf(feeId), chapterId, true);
                    if (feeType == 2 && !TextUtils.isEmpty(paintId)) {
                        CartoonHeadManager.getInstance().setMaxFeePaintId(paintId);
                    }
                    APP.sendMessage(601, Integer.valueOf(1));
                }
            } else if (feeType == 1) {
                String chargingChannel = data.getString("ChargingType");
                JSONObject jsonObject =
                        data.getJSONObject("SmsInfo");
                // reqType 1 marks a chapter charge for handleCharging.
                handleCharging(chargingChannel, jsonObject, 1);
            } else {
                LOG.E("json", "do_order:FeeType" + feeType);
            }
        } catch (Exception e) {
            LOG.E("json", "do_order");
        }

    }

    /**
     * Runs success handling for the album first, then either adds it to the bookshelf for a batch
     * request or splits action on underscores and dispatches to buy or subscribe handling. A
     * missing Data, albumId or action throws to the caller.
     */
    public void readGroupOrder(JSONObject jo) throws Exception {
        JSONObject data = jo.getJSONObject("Data");
        final int albumId = data.getInt("albumId");
        String channel = data.optString("audioId");
        int reqType = data.optInt("reqType");
        String fromType = data.optString("fromType");
        boolean fromBatch = "batch".equals(fromType);
        String action = data.getString("action");
        // Applies IsWarn to the album's auto-order setting; it is handed to VoiceFeeManager,
        // posted to the application, and may run again from addToBookshelf, each run writing the
        // same value.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // 根据返回消息IsWarn设置自动订阅
                if (data.has("IsWarn")) {
                    boolean isWarn = false;
                    try {
                        isWarn = data.getBoolean("IsWarn");
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                    AutoOrderFeeManager.getInstance().setAutoOrder(albumId, isWarn);
                }
            }
        };

        VoiceFeeManager.getInstance().postSuccess(albumId, action, "", "", "", true, runnable);
        IreaderApplication.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (runnable != null) {
                    runnable.run();
                }
            }
        });

        VoicePlayManager.getInstance().retryPlayIfPaid(albumId);

        if (fromBatch) {
            addToBookshelf(data, runnable);
            APP.sendEmptyMessage(601, 3000L);
        } else {
            String[] content = splitUnderscore(action);
            // An action without an underscore gives fewer than two parts, so nothing is bought or
            // subscribed and only the delayed 601 message is sent.
            if (content == null || content.length < 2) {
                APP.sendEmptyMessage(601, 3000L);
                return;
            }
            int orderType = 0;
            // A "buy" substring anywhere in action selects buy handling with orderType 0; every
            // other action is a subscription, where reqType is passed as the orderType parameter.
            if (action.contains("buy")) {
                //购买单一
                handleBuyAction(content, channel, data, runnable, albumId, action, orderType);
            } else {
                //处理订阅
                handleSubscribeAction(content, channel, data, runnable, albumId, action, reqType, fromType);

            }
        }


    }

    private void handleBuyAction(String[] content, String channel, JSONObject data,
                                 final Runnable runnable, int albumId, String action, int orderType) {
        // content[1] is the second underscore-separated part; e.g. action "buy_12" gives "12",
        // which must equal "0" or appear in the comma list held in channel.
        String channels = content[1];
        if (FREE_FEE_TYPE.equals(channels) || containsChannel(channel, channels)) {
            // 免费或渠道匹配则直接购买
            VoiceFeeManager.getInstance().handleSuccess(action, "", "", "", true, runnable, orderType);
        } else {
            // 渠道不匹配则加入书架
            addToBookshelf(data, runnable);
            VoiceFeeManager.getInstance().handleCancel(action);
        }
        APP.sendEmptyMessage(601, 3000L);
    }

    private void handleSubscribeAction(String[] content, String channel, JSONObject data,
                                       final Runnable runnable, int albumId, String action, int orderType, String fromType) {
        String channels = content[1];
        if (containsChannel(channel, channels)) {
            // The matched part must be an integer; otherwise Integer.valueOf throws out of
            // readGroupOrder.
            int resourceId = Integer.valueOf(channels);
            // 渠道匹配则请求批量计费
            CacheHttpClient client = new CacheHttpClient();
            client.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(com.torbedor.net.HttpChannel book, int eventType,
                                        Object param) {
                    // Event 5 carries the response body and 0 a failure; other event types fall
                    // through and send nothing.
                    switch (eventType) {
                        case 5:
                            try {
                                // A parse failure or missing download info lands in the catch,
                                // which reports through handleFail; 601 is sent in both cases.
                                ClubFeeBean bean = JsonUtil.parseObject((String) param,
                                        ClubFeeBean.class);
                                ClubFeeBean.DownLoadInfo downLoadInfo = bean.mDownloadInfo;
                                VoiceFeeManager.getInstance().handleSuccess(action,
                                        downLoadInfo.mDownloadUrl,
                                        downLoadInfo.mToken,
                                        downLoadInfo.mType, true, runnable,
                                        downLoadInfo.isHighQuality);
                            } catch (Exception e) {
                                LOG.e(e);
                                VoiceFeeManager.getInstance().handleFail(action, e);
                            }
                            APP.sendEmptyMessage(601, 3000L);
                            break;
                        case 0:
                            VoiceFeeManager.getInstance().handleFail(action,
                                    new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                            // Unlike the other paths, this 601 is sent without a delay.
                            APP.sendEmptyMessage(601);
                            break;
                    }

                }
            });
            StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
            // The query carries orderType, albumId, fromType and the book store plugin version;
            // the POST body from BookUrlBuilder adds resourceId.
            url.append("&reqType=").append(orderType).append("&id=").append(albumId)
                    .append("&fromType=").append(fromType).append("&plug=")
                    .append(PluginManager.getBookStoreVersion());
            client.postBytesSync(url.toString(),
                    BookUrlBuilder.buildSingleUrl(orderType, albumId, resourceId,
                            0).getBytes());
        } else {
            // 渠道不匹配则加入书架
            addToBookshelf(data, runnable);
            VoiceFeeManager.getInstance().handleCancel(action);
            APP.sendEmptyMessage(601, 3000L);
        }
    }

    public void recharge(JSONObject jo) {
        try {
            String chargingType = jo.getString("ChargingType");
            int actionType = 2; // 1 章节充值；2 书籍充值
            if (chargingType == null) {
                return;
            }
            // sms2, sms3 and mm pass this check but have no branch in handleCharging, so they end
            // in its else branch.
            if (chargingType.equalsIgnoreCase("sms2") || chargingType.equalsIgnoreCase("sms3")
                    || chargingType.equalsIgnoreCase("sms4") || chargingType.equalsIgnoreCase("sms5")
                    || chargingType.equalsIgnoreCase("alipay")
                    || chargingType.equalsIgnoreCase("mm")
                    || chargingType.equalsIgnoreCase("unicom_wo")
                    || chargingType.equalsIgnoreCase("weixin")
                    || chargingType.equalsIgnoreCase("qqwallet")
                    || chargingType.equalsIgnoreCase("payeco")) {
                JSONObject smsInfo = jo.getJSONObject("Charging");
                handleCharging(chargingType, smsInfo, actionType);

            } else if (chargingType.equalsIgnoreCase("UnionPay")) {
                UnionPayFee feeItem = parseUnionPayChannel(jo);
                if (feeItem != null) {
                    feeItem.showCancelableProgress(APP.getString(R.string.dealing_tip));
                    feeItem.execute();
                } else {
                    // Sends the same 602 with 2 that handleCharging sends for a failed book-level
                    // charge.
                    APP.sendMessage(602, 2, 0);
                }
            }

        } catch (Exception e) {
            LOG.E("json", "recharge error");
        }
    }

    /**
     * Returns a fee only when ChargingChannel is present and its ChannelData parses; a missing
     * ChargingChannel throws on the null object and yields null, as does a failed parse.
     */
    private UnionPayFee parseUnionPayChannel(JSONObject jo) {
        try {
            JSONObject channelObj = jo.optJSONObject("ChargingChannel");
            String channelId = channelObj.optString("Channel", "");
            JSONObject channelData = channelObj.optJSONObject("ChannelData");
            UnionPayFee feeItem = new UnionPayFee(channelId);
            if (feeItem.parseFromJson(channelData)) {
                return feeItem;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Static writer for the throttle flag of the given instance; returns the value passed in.
     */
    public static boolean setPayecoEnabled(ChargeOrderHandler chargeOrderHandler, boolean enabled) {
        chargeOrderHandler.payecoEnabled = enabled;
        return enabled;
    }

}
