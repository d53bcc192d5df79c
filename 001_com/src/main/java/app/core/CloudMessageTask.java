/*
 * Parses a JSON cloud message string into a CloudMessage when run, then offers it to the manager's
 * handlers in list order until one accepts it. The manager and raw string are captured at
 * construction, and the handler list is read only when run executes.
 */
package app.core;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class CloudMessageTask implements Runnable {

    public final RecoveryManager mIns;
    public final String mCloudMessageStr;

    public CloudMessageTask(RecoveryManager i, String line) {
        mIns = i;
        mCloudMessageStr = line;
    }

    @Override
    public void run() {
        RecoveryManager ins = mIns;
        String cloudMessageStr = mCloudMessageStr;

        // Stays null when the string is empty or any JSON parse throws, and then no handler is
        // called.
        CloudMessage cloudMessage = null;
        if (!TextUtils.isEmpty(cloudMessageStr)) {
            try {
                CloudMessage msg = new CloudMessage();
                JSONObject jsonObject = new JSONObject(cloudMessageStr);
                msg.commandId = jsonObject.optString("command_id");
                msg.type = jsonObject.optString("type");
                // params is itself JSON text; when it is missing or empty, json gets an empty
                // object instead of a parse, while params keeps the raw string.
                String params = jsonObject.optString("params");
                JSONObject paramsObj = new JSONObject();
                if (!TextUtils.isEmpty(params)) {
                    paramsObj = new JSONObject(params);
                }
                msg.params = params;
                msg.json = paramsObj;

                cloudMessage = msg;
            } catch (Exception ignore) {
            }
        }
        if (DebugMode.isEnabled()) {
            DebugLog.log(new String[]{"handleCloudMessageInternal cloudMessage=" + cloudMessage});
        }
        if (cloudMessage != null) {
            // stop at the first handler that consumes the message
            Iterator<CloudMessageHandler> iterator = ins.cloudMessageHandlers.iterator();
            while (iterator.hasNext() && !iterator.next().handle(cloudMessage)) {
            }
        }
    }
}
