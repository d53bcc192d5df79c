package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.tools.LOG;
import com.unionpay.UPPayAssistEx;

import org.json.JSONObject;

/**
 * UnionPay channel: the order number (tn) goes to the UnionPay entry; an order it cannot take ends
 * as a failed charge (602). The payment's own result comes back as "pay_result" in onActivityResult.
 */
public class UnionPayFee extends FeeBase {
    private final String channelId;
    private String tn;

    public UnionPayFee(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public boolean parseFromJson(JSONObject jb) {
        try {
            this.tn = jb.getString("tn");
            return true;
        } catch (Exception e) {
            LOG.E("FeeUnionPay", "unionpay order fail");
            return false;
        }
    }

    @Override
    public void execute() {
        if (UPPayAssistEx.startPay(APP.getCurrActivity(), null, null, this.tn, "00") != 0) {
            LOG.E("FeeUnionPay", "unionpay not available, channel:" + this.channelId + " tn:" + this.tn);
            APP.sendMessage(602, this.reqType, 0);
        }
    }
}
