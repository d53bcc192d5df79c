package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/** WeChat channel: the signed order (JSON) goes to WxPayService.pay2 through message 617. */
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
        APP.sendMessage(617, this.payInfo);
    }
}
