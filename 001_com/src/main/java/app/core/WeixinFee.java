package app.core;

import android.os.Handler;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.online.ui.WxPayService;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * WeChat channel: the page that asked listens for the WeChat result (626), then the signed order
 * (JSON) goes to WxPayService.pay2, whose answer comes back as a broadcast to that listener.
 */
public class WeixinFee extends FeeBase {
    private String payInfo;

    @Override
    public boolean parseFromJson(JSONObject jb) {
        try {
            // The order may come as a JSON object or as its string form.
            this.payInfo = jb.get("OrderInfo").toString();
            return true;
        } catch (Exception e) {
            LOG.E("FeeWeixin", "weixin order fail");
            return false;
        }
    }

    @Override
    public void execute() {
        Handler handler = APP.getCurrHandler();
        handler.sendEmptyMessage(626);
        handler.post(new Runnable() {
            @Override
            public void run() {
                new WxPayService().pay2(APP.getCurrActivity(), payInfo, reqType, 0);
            }
        });
    }
}
