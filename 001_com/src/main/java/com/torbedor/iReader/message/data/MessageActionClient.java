/*
 * Sends message actions for the server's message API and reports their outcome through a
 * TypedActionCallback. Each method builds a MessageRequest from its arguments and sends it.
 * checkHasNew uses GET, and the other methods use POST. The raw JSON reply then goes through
 * MessageResponseParser.parseResult, which throws when the reply's code is not 0. A successful
 * parse reaches onActionSuccess. Parse or code errors are logged and then passed to
 * onActionFailed, and transport errors are forwarded without logging.
 */
package com.torbedor.iReader.message.data;

import com.torbedor.iReader.tools.LOG;

import app.core.TypedActionCallback;
import app.core.ResultCallback;
import app.core.ResponseEnvelope;

public class MessageActionClient {

    /**
     * The success callback gets the raw response string, not the parsed envelope, and failures
     * arrive as e.toString() text instead of exception objects.
     */
    public void checkHasNew(String baseUrl, String type, final TypedActionCallback<String> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type);
        req.requestGet(new ResultCallback<String>() {
            @Override
            public void onComplete(String data) {
                try {
                    // The returned envelope is discarded: the parse only serves as a check, so a
                    // malformed reply or a non-zero code turns into a failure.
                    MessageResponseParser.parseResult(data);
                    callback.onActionSuccess(data);
                }
                catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e.toString());
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onActionFailed(error.toString());
            }
        });
    }

    /**
     * The success callback gets the ResponseEnvelope, which holds only code and msg, and failures
     * pass the exception object itself.
     */
    public void requestByType(String baseUrl, String type, final TypedActionCallback<Object> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type);
        req.requestPost(new ResultCallback<String>() {
            @Override
            public void onComplete(String data) {
                try {
                    ResponseEnvelope<Object> obj = MessageResponseParser.parseResult(data);
                    callback.onActionSuccess(obj);
                }
                catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e);
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onActionFailed(error);
            }
        });
    }

    /**
     * ids is forwarded as a single string, exactly as given, and is sent under the "ids"
     * parameter.
     */
    public void requestByIds(String baseUrl, String type, String ids, final TypedActionCallback<Object> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type, ids);
        req.requestPost(new ResultCallback<String>() {
            @Override
            public void onComplete(String data) {
                try {
                    ResponseEnvelope<Object> obj = MessageResponseParser.parseResult(data);
                    callback.onActionSuccess(obj);
                }
                catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e);
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onActionFailed(error);
            }
        });
    }

    /**
     * The int id is turned into a string parameter by the MessageRequest constructor.
     */
    public void requestById(String baseUrl, String type, int id, final TypedActionCallback<Object> callback) {
        MessageRequest req = new MessageRequest(baseUrl, type, id);
        req.requestPost(new ResultCallback<String>() {
            @Override
            public void onComplete(String data) {
                try {
                    ResponseEnvelope<Object> obj = MessageResponseParser.parseResult(data);
                    callback.onActionSuccess(obj);
                }
                catch (Exception e) {
                    LOG.e(e);
                    callback.onActionFailed(e);
                }
            }

            @Override
            public void onError(Exception error) {
                callback.onActionFailed(error);
            }
        });
    }
}
