package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/** Alipay channel: the signed order string goes to AlipayPayService through message 611. */
public class PayInfoFee extends FeeBase {
    private String orderInfo;

    @Override
    public boolean parseFromJson(JSONObject jb) {
        try {
            this.orderInfo = jb.getString("OrderInfo");
            return true;
        } catch (Exception e) {
            LOG.E("FeeAlipay", "alipay order fail");
            return false;
        }
    }

    @Override
    public void execute() {
        APP.sendMessage(611, this.orderInfo);
    }
}
