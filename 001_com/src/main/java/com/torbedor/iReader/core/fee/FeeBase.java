/*
 * Base for payment channels: a subclass fills itself from a server order object in parseFromJson,
 * then pays in execute, which in the shown subclasses uses the parsed fields.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.APP.ProgressDialogListener;

import org.json.JSONObject;

import app.core.SmsSender;

public abstract class FeeBase {
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public int failCode;
    /** 1 章节充值；2 书籍充值 */
    public int reqType;

    public abstract void execute();

    public abstract boolean parseFromJson(JSONObject jSONObject);

    /**
     * On cancel, SmsSender.noOp runs and any queued 606 message is dropped before 603 is posted.
     */
    public void showCancelableProgress(String str) {
        APP.showProgressDialog(str, new ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                SmsSender.noOp();
                APP.removeMessage(606);
                APP.sendEmptyMessage(603);
            }
        }, null);
    }
}
