/*
 * Works out the app's channel string once, when the class loads, and exposes it along with other
 * device and network details. getChannel tries the DES-encrypted, Base64-encoded channel file
 * first, then ChannelUtil, then DEFAULT_CHANNEL. saveChannel writes that file in the same format
 * readSavedChannel reads. channelId and DEVICE_ID copy the channel, and setChannel keeps all three
 * equal, while the remaining methods pass straight through to DeviceInfor.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import app.core.ChannelInfo;
import app.core.ChannelUtil;
import app.core.DesCrypto;

public class Device {
    public static final String PRODUCT_CODE = "501603";
    public static final String DEFAULT_CHANNEL = "107401";

    /**
     * channelId and DEVICE_ID copy this value when the class loads, so channel has to stay
     * declared above them.
     */
    public static String channel = getChannel(); // 渠道号
    /** Other names the callers use for the channel; setChannel keeps them all equal. */
    public static String channelId = channel;
    public static String DEVICE_ID = channel;

    /** Changes the channel under all its names (the debug environment setting). */
    public static void setChannel(String value) {
        channel = channelId = DEVICE_ID = value;
    }
    /**
     * May be null when ChannelUtil finds no ChannelInfo for the application.
     */
    public static Map<String, String> channelExtraInfo = getChannelExtraInfo();
    public static String APP_UPDATE_VERSION = "17050203";

    public static void initPrivacyInfo() {
    	DeviceInfor.initPrivacySensitiveInfo(APP.getAppContext());
    }

    public static String readSavedChannel(){
        String res = null;
        String encrypted = FILE.read(getChannelPath());
        // Empty or missing file content leaves the result null. A decode or decrypt failure is
        // logged and also gives null, so getChannel moves on to its next source.
        if (!TextUtils.isEmpty(encrypted)) {
            try {
                byte[] channelBytes = BASE64.decode(encrypted);
                channelBytes = Util.desDecrypt(channelBytes, "<channel-des-key>");
                // Decodes with the platform default charset, which on Android is UTF-8 and so
                // matches the bytes saveChannel writes.
                res = new String(channelBytes);
            } catch (Throwable e) {
                LOG.e(e);
                res = null;
            }
        }
        return res;
    }

    public static void saveChannel(String channel) {
        try {
            // A null channel throws here and is only logged, so no file is written.
            byte[] channelBytes = DesCrypto.encrypt(channel.getBytes("UTF-8"),
                    "<channel-des-key>");
            channelBytes = BASE64.encode(channelBytes).getBytes("UTF-8");
            FILE.writeFile(channelBytes, getChannelPath());
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 配置定制渠道存放路径
     * 
     * @return 定制渠道路径
     */
    public static String getChannelPath() {
        final String result = "/data/etc/appchannel/kewaishu_channel.txt";
        return result;
    }

    // 配置渠道号
    public static String getChannel() {
        // channel starts empty, so the saved file is always tried first. For example, with no file
        // and no ChannelUtil value the result is DEFAULT_CHANNEL.
        String channel = "" ;
        if (TextUtils.isEmpty(channel))
            channel = readSavedChannel();

        if (TextUtils.isEmpty(channel))
            channel = ChannelUtil.getChannel(IreaderApplication.getInstance());

        if (TextUtils.isEmpty(channel)) {
            channel = DEFAULT_CHANNEL;
        }
        return channel;
    }
    
    public static Map<String, String> getChannelExtraInfo() {
    	ChannelInfo channelInfo = ChannelUtil.getChannelInfo(IreaderApplication.getInstance());
    	return null != channelInfo ? channelInfo.getExtraInfo() : null;
    }


    public static void initDeviceInfo() {
    	DeviceInfor.init(APP.getAppContext());
    }
    
    public static String getApkPackage() {
    	return DeviceInfor.getApkPackageName();
    }

    public static int getNetType(){
        return DeviceInfor.getNetTypeImmediately(IreaderApplication.getInstance());
    }


    /**
     * Reads the current channel, so the result reflects any earlier setChannel call.
     */
    public static String getP2() {
        return channel;
    }

    public static String getP3() {
        return APP_UPDATE_VERSION;
    }

    public static String getUrlParam() {
        return DeviceInfor.getURL(APP.getAppContext());
    }
    
    public static String getUrl(Context context) {
        return DeviceInfor.getURL(context);
    }
    
    /**
     * Every network-type getter ends in DeviceInfor.getNetTypeImmediately. The forms without
     * arguments pass the application instance, and the others pass the given context.
     */
    public static int getNetType(Context context) {
        return getNetTypeOf(context);
    }

    public static int getNetworkType() {
        return getNetType();
    }

    public static int getNetworkType(Context context) {
        return getNetTypeOf(context);
    }

    public static int getNetTypeFor(Context context) {
        return getNetTypeOf(context);
    }

    public static int getNetTypeOf(Context context) {
    	return DeviceInfor.getNetTypeImmediately(context);
    }
}
