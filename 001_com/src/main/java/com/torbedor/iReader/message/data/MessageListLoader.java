/*
 * Fetches one page of messages. It posts a list MessageRequest built from type, turnType, lastId
 * and pageSize, then turns the JSON reply into a ResponseEnvelope<MessagePage> with
 * MessageResponseParser.parseMessageList.
 */
package com.torbedor.iReader.message.data;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.tools.LOG;

import app.core.MessagePage;
import app.core.ResultCallback;
import app.core.ResponseEnvelope;

public class MessageListLoader {

    public void loadMessages(String baseUrl, String type, String turnType, int lastId, int pageSize, final ResultCallback<ResponseEnvelope<MessagePage>> callback) {
        MessageRequest request = new MessageRequest(baseUrl, type, turnType, lastId, pageSize);
        request.requestPost(new ResultCallback<String>() {
            @Override
            public void onComplete(String data) {
                try {
                    ResponseEnvelope<MessagePage> result = MessageResponseParser.parseMessageList(data);
                    callback.onComplete(result);
                } catch (Exception e) {
                    LOG.e(e);
                    // Parse failures reach onError as the original exception, including the
                    // JSONCodeException thrown for a non-zero code.
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception error) {
                // The transport error is replaced by a new NetworkErrorException, so callers never
                // see the underlying cause.
                callback.onError(new NetworkErrorException());
            }
        });
    }
}
