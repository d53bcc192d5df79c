/*
 * Runs single message actions against the API and reports them through ActionCallback. fetchById,
 * fetchByType and fetchByIds build a MessageRequest from their arguments, post it, and check the
 * reply with MessageParser.parseResult. They hand the ApiResponse (code 0 plus msg, no data) to
 * onActionSuccess, and transport and parse failures go to onActionFailed as the Exception itself.
 * checkNewCount differs by sending a GET and by passing strings: the raw JSON reply on success and
 * e.toString() on failure.
 */
package app.message;

import com.torbedor.iReader.tools.LOG;

public class MessageService {

    public void fetchById(String baseUrl, String type, int id, final ActionCallback<Object> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type, id);
        req.sendPost(new HttpCallback<String>() {

            @Override
            public void onFailure(Exception e) {
                // The callback is typed Object, so failures arrive as the Exception and successes
                // as the ApiResponse; a caller tells them apart by which method fires.
                callback.onActionFailed(e);
            }

            @Override
            public void onComplete(String result) {
                try {
                    ApiResponse<Object> resp = MessageParser.parseResult(result);
                    callback.onActionSuccess(resp);
                } catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e);
                }
            }
        });
    }

    public void fetchByType(String baseUrl, String type, final ActionCallback<Object> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type);
        req.sendPost(new HttpCallback<String>() {

            @Override
            public void onFailure(Exception e) {
                callback.onActionFailed(e);
            }

            @Override
            public void onComplete(String result) {
                try {
                    ApiResponse<Object> resp = MessageParser.parseResult(result);
                    callback.onActionSuccess(resp);
                } catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e);
                }
            }
        });
    }

    public void fetchByIds(String baseUrl, String type, String ids, final ActionCallback<Object> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type, ids);
        req.sendPost(new HttpCallback<String>() {

            @Override
            public void onFailure(Exception e) {
                callback.onActionFailed(e);
            }

            @Override
            public void onComplete(String result) {
                try {
                    ApiResponse<Object> resp = MessageParser.parseResult(result);
                    callback.onActionSuccess(resp);
                } catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e);
                }
            }
        });
    }

    public void checkNewCount(String baseUrl, String type, final ActionCallback<String> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type);
        req.sendGet(new HttpCallback<String>() {

            @Override
            public void onFailure(Exception e) {
                // The callback is typed String, so the exception is flattened with toString.
                callback.onActionFailed(e.toString());
            }

            @Override
            public void onComplete(String result) {
                try {
                    // parseResult is called only so that it throws on a nonzero code. Its result
                    // is dropped, and the caller gets the unparsed JSON to read itself.
                    MessageParser.parseResult(result);
                    callback.onActionSuccess(result);
                } catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e.toString());
                }
            }
        });
    }
}
