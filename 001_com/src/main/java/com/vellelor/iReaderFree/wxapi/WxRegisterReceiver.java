/*
 * Listens for a broadcast and, only when its action matches the WeChat refresh action, calls
 * WxApiHelper with the receiving context; any other action, or an empty one, is ignored.
 */
package com.vellelor.iReaderFree.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.StringUtil;
import app.core.WxApiHelper;

/**
 * 接收微信发出的 ACTION_REFRESH_WXAPP 广播，并重新注册微信 API
 */
public class WxRegisterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if (!StringUtil.isEmpty(action)) {
	    if (action.equals("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")) {
		// The object returned by registerWxApi is not used here; only the call itself matters.
		WxApiHelper.registerWxApi(context);
	    }
	}
    }
}
