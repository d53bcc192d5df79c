/*
 * Push connection listener that logs connection callbacks and routes every incoming message, live
 * or offline, through one dispatcher. A type 0 message is parsed into a PushMessage and routed by
 * its actionType to a preference write or to one of PushManager's handlers. Type 2 content is
 * forwarded to NocketBroadcastReceiver, and any other type is only logged.
 */
package app.core;

import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.tools.LOG;

import java.util.List;
import java.util.Set;

public class PushMessageListener implements PushConnectionListener {
    private static final String TAG = "MockNocketListener";

    private void dispatchMessage(MessageInfo message) {
        Logger.info("onDealWithMessage message:" + message);
        if (null != message && message.getType() == 0) {
            PushMessage payload = PushHelper.parsePushMessage(message.getContent(), null,true);

            if (payload != null) {
                try {

                    // actionType is compared as a string: "7" saves the payload data under
                    // push_refresh_pull, "2", "8" and "9" go to PushManager's command, action and
                    // monitor handlers, and any other value becomes a shown notification.
                    if (payload.actionType.equals(String.valueOf(7))) {
                        SPHelperTemp.getInstance().setString("push_refresh_pull", payload.data);
                    } else if (payload.actionType.equals(String.valueOf(2))) {
                        PushManager.getInstance().handleCommandPush(APP.getAppContext(), payload);
                    }else if (payload.actionType.equals(String.valueOf(8))) {
                        PushManager.getInstance().dispatchPushAction(APP.getAppContext(), payload);
                    }else if (payload.actionType.equals(String.valueOf(9))) {
                        PushManager.getInstance().handleMonitorPush(APP.getAppContext(), payload);
                    }else {
                        LOG.E("pushDebug","to PushManager.getInstance().showPush");
                        PushManager.getInstance().showPushNotification(APP.getAppContext(), payload);
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            } else {
                // A null parse result is logged and the message is dropped.
                LOG.E("pushDebug","parser yunba Payload error");
            }

        }else if(null != message && (message.getType() == 2)){
            NocketBroadcastReceiver.sendNotify(message.getContent());
        }
    }

    @Override
    public void onStart() {
        Logger.info("onLost");
    }

    @Override
    public void onStop() {
        Logger.info("onUserOnline");
    }

    @Override
    public void onItemUpdated(MessageInfo message) {
        Logger.info("onRealtimeMessage getTitle:" + message.getTitle() + " getContent:" + message.getContent());
        dispatchMessage(message);
    }

    @Override
    public void onTagsChanged(Set<String> tags) {
        Logger.info("onTagList");
    }

    @Override
    public void onActive() {
        Logger.info("onActive");
    }

    @Override
    public void onMessages(List<MessageInfo> list) {
        Logger.info("onOfflineMessage");
        // Offline messages are dispatched in list order, each one independently of the others.
        for (MessageInfo message : list) {
            dispatchMessage(message);
        }
    }
}
