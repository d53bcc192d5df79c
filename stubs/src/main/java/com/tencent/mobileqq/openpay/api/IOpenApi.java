// Stand-in for the QQ wallet SDK API (com.tencent.mobileqq.openpay.api.IOpenApi).
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
    boolean handleIntent(Intent intent, IOpenApiListener listener);

    /** Hands a pay request to QQ; false when QQ cannot take it. */
    boolean execApi(PayApi api);
}
