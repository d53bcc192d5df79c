/*
 * Fetches one page of messages. It builds a signed MessageRequest from the paging arguments, posts
 * it, and turns the reply into ApiResponse<MessageResult> through MessageParser.parseList. A
 * transport failure is reported as a new NetworkErrorException. Parse errors and nonzero reply
 * codes reach onFailure with the exception that was thrown.
 */
package app.message;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.tools.LOG;

public class MessagePageFetcher {

    public void fetchPage(String baseUrl, String type, String turnType, int lastId, int pageSize, final HttpCallback<ApiResponse<MessageResult>> callback) {

        MessageRequest req = new MessageRequest(baseUrl, type, turnType, lastId, pageSize);
        req.sendPost(new HttpCallback<String>() {

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(new NetworkErrorException());
            }

            @Override
            public void onComplete(String result) {
                try {
                    ApiResponse<MessageResult> resp = MessageParser.parseList(result);
                    callback.onComplete(resp);
                } catch (Exception e) {
                    LOG.e(e);
                    callback.onFailure(e);
                }
            }
        });
    }

}
