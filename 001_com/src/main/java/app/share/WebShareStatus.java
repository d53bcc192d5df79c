/*
 * Reports share results back to a web page. After the book share flow, onShareResult posts a task
 * that, for status 0, calls the page's shareStatus with the request's type, pos and attr. For
 * every status the task then notifies client_share_status, after resetting the Share singleton's
 * status.
 */
package app.share;

import android.webkit.WebView;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class WebShareStatus extends BookShareHandler {
    public WebView webView;

    public WebShareStatus(WebView webview) {
        this.webView = webview;
    }

    @Override
    public void onShareResult(final MessageReq req, final int status, String reqExt) {
        super.onShareResult(req, status, reqExt);
        // With no web view, nothing is posted.
        if (webView == null)
            return;
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    try {
                        JSONObject objJson = new JSONObject();
                        objJson.put("type", req.mMsgType);
                        objJson.put("pos", req.mPos);
                        objJson.put("attr", req.mAttract);
                        String callParams = objJson.toString();
                        webView.loadUrl("javascript:shareStatus(" + callParams + ")");
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                // Runs for every status, not only 0.
                notifyShareStatus(status);
            }
        });
    }

    public void notifyShareStatus(int status) {
        // Integer.MIN_VALUE is written to the Share status before the page call. Status 0 sends
        // '1' and any other status sends '0'; errors are logged, including a null web view.
        Share.getInstance().setSharedStatus(Integer.MIN_VALUE);
        try {
            webView.loadUrl("javascript:" + "client_share_status('" + (status == 0 ? 1 : 0) + "')");
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
