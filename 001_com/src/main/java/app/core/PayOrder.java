/*
 * Fee operation that carries a payment order's identifiers, amount, payment flags and login name,
 * filled from JSON by parseFromJson; execute does nothing here.
 */
package app.core;

import com.torbedor.iReader.core.fee.FeeBase;

import org.json.JSONObject;

public class PayOrder extends FeeBase {

    private String orderId;

    private String cpId;

    private String cpCode;

    private String appId;

    private String vacCode;

    private String customCode;

    private String callbackUrl;

    private String company;

    private String game;

    private String phone;

    private int money;

    private String buyStr;

    private boolean vacPay;

    private boolean otherPays;

    private String loginName;


    public PayOrder() {
    }



    @Override
    public void execute() {

    }

    /**
     * Every key is required: getString, getInt and getBoolean throw on a missing key or an
     * unconvertible value, and the method then returns false. Fields assigned before the failing
     * key keep their new values, so a false result can leave the order partly overwritten.
     */
    @Override
    public boolean parseFromJson(JSONObject jsonObj) {
        try {
            orderId = jsonObj.getString("orderId");
            cpId = jsonObj.getString("cpId");
            cpCode = jsonObj.getString("cpCode");
            appId = jsonObj.getString("appId");
            vacCode = jsonObj.getString("vacCode");
            customCode = jsonObj.getString("customCode");
            callbackUrl = jsonObj.getString("callbackUrl");
            company = jsonObj.getString("company");
            game = jsonObj.getString("game");
            phone = jsonObj.getString("phone");
            money = jsonObj.getInt("money");
            buyStr = jsonObj.getString("buyStr");
            vacPay = jsonObj.getBoolean("vacPay");
            otherPays = jsonObj.getBoolean("otherPays");
            loginName = jsonObj.getString("loginName");
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
