package app.messagedata;

import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;

/**
 * An "off_more" message of the message centre switches off the unread point of the "Mine" (more)
 * tab: the unread count behind it is cleared and the tabs are told to redraw their points.
 */
public class OffMoreAction {

    public static void perform() {
        MsgCenterManager.getInstance().setMsgNum(0);
        MsgCenterManager.getInstance().notifyMsgCenterUpdate();
    }
}
