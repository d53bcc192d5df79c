/*
 * Receives payment callbacks from the WeChat SDK, which onCreate and onNewIntent set up with the
 * current intent. Responses of type 5 become app broadcasts: an OK broadcast on success, or a FAIL
 * broadcast carrying a pay-result JSON built by OnlineHelper. Other response types and all
 * requests are ignored, and the activity closes after every response.
 */
package com.vellelor.iReaderFree.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;

import app.core.WxApiHelper;

public class WXPayEntryActivity extends ActivityOnlineBase implements IWXAPIEventHandler {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WxApiHelper.registerWxApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		WxApiHelper.registerWxApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only type 5 is acted on, but finish below runs for every response type.
		if (resp.getType() == 5) {
			if (resp.errCode != 0) {
				final Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
				int errCode = resp.errCode;
				// The error code is remapped before it is turned into JSON: -2 becomes -9000, and
				// any other nonzero code, for example -1, becomes -8000.
				switch (errCode) {
				case -2: // 用户取消
					errCode = -9000;
					break;
				default: // 其他失败
					errCode = -8000;
					break;
				}
				intent.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(errCode));
				sendBroadcast(intent);
			}
			else {
				sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK"));				
			}
		}
		finish();
	}
}
