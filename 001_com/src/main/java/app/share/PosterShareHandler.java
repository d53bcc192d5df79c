package app.share;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.MessageReqImage;
import com.torbedor.iReader.app.APP;

public class PosterShareHandler extends ShareHandler {

    public PosterShareHandler(Context context, MessageReq messageReq) {
        super(context, messageReq);
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public void doShare() {

    }

    @Override
    public void startShare() {
        // Without a request or a current activity, nothing happens and no callback is made.
        if (messageReq == null || APP.getCurrActivity() == null) {
            return;
        }

        // The dialog is skipped only when there is no poster URL and the request is a
        // ShareImageRequest without a description. A missing poster URL on other request types
        // still opens it.
        if (TextUtils.isEmpty(messageReq.mPosterUrl)
                && (messageReq instanceof ShareImageRequest && TextUtils.isEmpty(((ShareImageRequest) messageReq).description))) {
            return;
        }

        SharePosterDialog sharePosterDialog = new SharePosterDialog(APP.getCurrActivity());
        String pageValue = null;
        MessageReq request = messageReq;
        // The page value is the description or mExtraUrl depending on the request type, and null
        // for any other type.
        if (request instanceof ShareImageRequest) {
            pageValue = ((ShareImageRequest) request).description;
        } else if (request instanceof MessageReqImage) {
            pageValue = ((MessageReqImage) request).mExtraUrl;
        }
        sharePosterDialog.setShareData(messageReq.mPosterUrl, request.mTitle, pageValue);
        sharePosterDialog.show();
    }
}
