// Stand-in for the QQ wallet SDK factory (com.tencent.mobileqq.openpay.api.OpenApiFactory): no QQ wallet here, every payment answers unpaid.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public final class OpenApiFactory {
    private OpenApiFactory() {
    }

    public static IOpenApi getInstance(Context context, final String appId) {
        if (context == null || appId == null) {
            return null;
        }
        return new IOpenApi() {
            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                if (intent == null || listener == null) {
                    return false;
                }
                PayResponse response = new PayResponse();
                response.retCode = -1;
                response.retMsg = "QQ wallet is not installed";
                listener.onOpenResponse(response);
                return true;
            }

            @Override
            public boolean execApi(PayApi api) {
                return false; // QQ is not installed
            }
        };
    }
}
