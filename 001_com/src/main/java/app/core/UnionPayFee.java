package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * UnionPay channel. No UnionPay payment SDK is in this build, so a parsed order ends as a failed
 * charge (602); it is never reported paid.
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
        LOG.E("FeeUnionPay", "unionpay not available, channel:" + this.channelId + " tn:" + this.tn);
        APP.sendMessage(602, this.reqType, 0);
    }
}
