package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeBase;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * SMS channel: opens the SMS compose screen with the order text. The app cannot see whether the
 * message is sent, so it never reports the order paid; the server confirms it.
 */
public class SmsFeeItem extends FeeBase {
    private String smsNumber;
    private String smsContent;

    @Override
    public boolean parseFromJson(JSONObject jb) {
        try {
            this.smsNumber = jb.getString("SmsNumber");
            this.smsContent = jb.getString("SmsContent");
            return true;
        } catch (Exception e) {
            LOG.E("FeeSms", "sms order fail");
            return false;
        }
    }

    @Override
    public void execute() {
        try {
            SmsSender.sendSms(this.smsNumber, this.smsContent);
            APP.sendEmptyMessage(603);
        } catch (Exception e) {
            LOG.e(e);
            APP.sendMessage(602, this.reqType, 0);
        }
    }
}
