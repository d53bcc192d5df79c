/*
 * Receives the QQ pay result intent, hands it to the QQ open-pay API with this activity as
 * listener, and turns the response into one of two app broadcasts before closing. onCreate and
 * onNewIntent both feed intents to the same api instance. onOpenResponse is the callback that
 * reports success, or a mapped failure code, to receivers.
 */
package com.torbedor.iReader.thirdplatform.qqpay.ui;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.OnlineHelper;

import app.core.PayConfig;

public class ActivityQQPayResult extends ActivityBase implements IOpenApiListener {
    private IOpenApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.api = OpenApiFactory.getInstance(this, PayConfig.QQ_APP_ID);
        // A null api means the intent cannot be parsed, so the activity finishes without sending
        // any broadcast.
        if (this.api != null) {
            this.api.handleIntent(this.getIntent(), this);
        } else {
            this.finish();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        this.setIntent(intent);
        if (this.api != null) {
            this.api.handleIntent(intent, this);
        }

    }

    @Override
    public void onOpenResponse(BaseResponse response) {
        // These defaults make a null or non-PayResponse response count as a failure with code -1,
        // which maps to -9000 below.
        int errCode = -1;
        boolean isSuccess = false;
        if (response != null && response instanceof PayResponse) {
            PayResponse failIntent = (PayResponse)response;
            errCode = failIntent.retCode;
            isSuccess = failIntent.isSuccess();
        }

        if (isSuccess) {
            Intent failIntent1 = new Intent("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
            this.sendBroadcast(failIntent1);
        } else {
            Intent failIntent2 = new Intent("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
            // map the QQ pay return code to the app's pay result code
            int resultCode = -8000;
            if (errCode == -1 || errCode == -1004) {
                resultCode = -9000;
            } else if (errCode == -1011) {
                resultCode = -9001;
            }

            failIntent2.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(resultCode));
            this.sendBroadcast(failIntent2);
        }

        this.finish();
    }
}
