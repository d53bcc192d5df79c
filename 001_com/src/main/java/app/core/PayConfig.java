package app.core;

import android.content.Intent;
import android.os.Handler;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * QQ wallet channel: the page that asked listens for the QQ wallet result (631), then the order
 * goes to the QQ wallet API; when QQ cannot take it, the result is the "not installed" failure
 * (-9000). It is never reported paid here: a payment result comes from QQ through ActivityQQPayResult.
 */
public class PayConfig extends FeeBase {
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private String payInfo;

    @Override
    public boolean parseFromJson(JSONObject jb) {
        try {
            this.payInfo = jb.get("OrderInfo").toString();
            return true;
        } catch (Exception e) {
            LOG.E("FeeQQ", "qqwallet order fail");
            return false;
        }
    }

    @Override
    public void execute() {
        Handler handler = APP.getCurrHandler();
        handler.sendEmptyMessage(631);
        handler.post(new Runnable() {
            @Override
            public void run() {
                IOpenApi api = OpenApiFactory.getInstance(APP.getAppContext(), QQ_APP_ID);
                PayApi pay = new PayApi();
                pay.appId = QQ_APP_ID;
                try {
                    JSONObject order = new JSONObject(payInfo);
                    pay.tokenId = order.optString("tokenId");
                    pay.nonce = order.optString("nonce");
                    pay.timeStamp = order.optLong("timeStamp");
                    pay.bargainorId = order.optString("bargainorId");
                    pay.sig = order.optString("sig");
                } catch (Exception e) {
                    LOG.e(e);
                }
                if (api == null || !api.execApi(pay)) {
                    Intent fail = new Intent("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
                    fail.putExtra(HandlerMessageHelper.KEY_PAY_RESULT_JSON, OnlineHelper.getPayResultJson(-9000));
                    APP.getAppContext().sendBroadcast(fail);
                }
            }
        });
    }
}
