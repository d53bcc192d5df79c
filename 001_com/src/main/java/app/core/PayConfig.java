package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * QQ wallet channel. The QQ wallet SDK in this build offers no pay call, so a parsed order ends as
 * the QQ pay failure (630, "not installed" code -9000); it is never reported paid.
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
        LOG.I("FeeQQ", "qqwallet not available:" + this.payInfo);
        APP.sendMessage(630, OnlineHelper.getPayResultJson(-9000));
    }
}
