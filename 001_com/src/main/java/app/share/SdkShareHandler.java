/*
 * Forwards a share to the shared Share instance for the WEIXIN_FRIEND, WEIXIN and WEIBO targets,
 * passing the current activity and a new ShareStatus on each call.
 */
package app.share;

import android.content.Context;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.app.APP;

public class SdkShareHandler extends ShareHandler {

    public SdkShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);
    }

    @Override
    public void startShare() {
        // Any other mEnum value falls through to default, and nothing is shared or reported.
        switch (messageReq.mEnum) {
            case WEIXIN_FRIEND:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIXIN_FRIEND, messageReq, new ShareStatus());
                break;
            case WEIXIN:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIXIN, messageReq, new ShareStatus());
                break;
            case WEIBO:
                Share.getInstance().onShare(APP.getCurrActivity(), ShareEnum.WEIBO, messageReq, new ShareStatus());
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyShareCancelled() {
        // Adds nothing to the base behaviour; it only delegates.
        super.notifyShareCancelled();
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {

    }
}
