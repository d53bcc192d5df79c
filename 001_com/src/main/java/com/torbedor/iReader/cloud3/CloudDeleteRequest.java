/*
 * Sends a delete request for cloud books, either for one book with its unique checks or for a
 * batch of book ids. execute() builds a JSON body by string concatenation, gzips it and posts it
 * through the inherited client. The byte response is parsed in parseResult, which calls the
 * inherited DeleteCallback. The constructor used decides which body is built, and a request that
 * fits neither shape is never sent.
 */
package com.torbedor.iReader.cloud3;

import app.core.DeleteCallback;
import app.core.HttpEventListener;
import app.core.NetworkThread;
import app.core.StringUtil;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

import org.json.JSONObject;

class CloudDeleteRequest extends NetworkThread {
    private ArrayList<String> uniqueChecks;
    private int type;
    private String bookId;
    private ArrayList<String> bookIds;

    public CloudDeleteRequest(int type, String bookId, ArrayList<String> uniqueChecks,
                              String url, String strUser, String keyHashed) {
        super(null, url, strUser, keyHashed);
        this.uniqueChecks = uniqueChecks;
        this.type = type;
        this.bookId = bookId;
        this.bookIds = null;
    }

    /**
     * Batch form: uniqueChecks stays null, so every item carries an empty "uniquecheks" array.
     */
    public CloudDeleteRequest(int type, ArrayList<String> bookIds, String url, String strUser,
            String keyHashed) {
        super(null, url, strUser, keyHashed);
        this.type = type;
        this.bookIds = bookIds;
        this.bookId = "";
        this.uniqueChecks = null;
    }

    private void parseResult(byte[] bytes) {
        try {
            String respString = new String(bytes, "UTF-8");
            JSONObject obj = new JSONObject(respString);
            String status = obj.optString("status", "");
            obj.optString("msg", "");
            // Only status "0" counts as success; any other status calls onError(0). If the response
            // cannot be parsed, onError(0) is called as well.
            if (status.equals("0")) {
                // The listener field is read once into a local so the null check and the call see
                // the same reference.
                DeleteCallback listener = this.listener;
                if (listener != null) {
                    listener.onSuccess(null);
                }
            } else {
                DeleteCallback listener = this.listener;
                if (listener != null) {
                    listener.onError(0);
                }
            }
        } catch (Exception e) {
            DeleteCallback listener = this.listener;
            if (listener != null) {
                listener.onError(0);
            }
        }
    }

    private String buildSingleBody(String bookId) {
        return wrapBody(buildItemJson(bookId));
    }

    /**
     * The usr and rgt values come from the inherited savePath and tag fields; items must already
     * be comma-separated item objects.
     */
    private String wrapBody(String items) {
        return "{\"usr\":\"" + savePath + "\",\"rgt\":\"" + tag + "\",\"delItems\":[" + items
                + "]}";
    }

    /**
     * For bookIds ["a","b"] with type 2 this yields a delItems array of
     * {"type":2,"bookid":"a","uniquecheks":[]} and {"type":2,"bookid":"b","uniquecheks":[]}, with
     * commas only between items.
     */
    private String buildBatchBody() {
        StringBuilder builder = new StringBuilder(256);
        int length = bookIds == null ? 0 : bookIds.size();
        for (int i = 0; i < length; i++) {
            builder.append(buildItemJson(bookIds.get(i)));
            if (i < length - 1) {
                builder.append(',');
            }
        }
        return wrapBody(builder.toString());
    }

    private String buildItemJson(String bookId) {
        return "{\"type\":" + type + ",\"bookid\":\"" + bookId + "\",\"uniquecheks\":"
                + buildUniqueChecksJson() + "}";
    }

    /**
     * Each entry is wrapped in quotes and inserted verbatim; a null or empty list gives [].
     */
    private String buildUniqueChecksJson() {
        StringBuilder builder = new StringBuilder(128);
        int length = uniqueChecks == null ? 0 : uniqueChecks.size();
        builder.append('[');

        for (int i = 0; i < length; i++) {
            builder.append("\"");
            builder.append(uniqueChecks.get(i));
            builder.append("\"");
            if (i < length - 1) {
                builder.append(',');
            }
        }
        builder.append(']');
        return builder.toString();
    }

    @Override
    public void execute() {
        int count = bookIds == null ? 0 : bookIds.size();
        String body = "";
        // Single mode needs a non-empty bookId and no bookIds; batch mode needs an empty bookId
        // and at least one id. Any other mix leaves body empty, and the method returns without
        // sending or calling back.
        if (!StringUtil.isEmpty(bookId) && count == 0) {
            body = buildSingleBody(bookId);
        } else if (StringUtil.isEmpty(bookId) && count != 0) {
            body = buildBatchBody();
        }
        LOG.I("Cloud", "Delete:" + body);
        if (StringUtil.isEmpty(body)) {
            return;
        }

        try {
            byte[] bytes2 = Zip.gZip(body.getBytes("UTF-8"));

            client.setOnHttpEventListener(new HttpEventListener(){

                @Override
                public void onHttpEvent(HttpChannel request, int what, Object obj) {
                    switch (what) {
                        // request failed
                        case 0:
                            if( listener != null)
                                listener.onError(what);
                            break;
                        // response bytes received
                        case 6:
                            parseResult((byte[])obj);
                            break;
                        default:
                            break;
                    }
                }

            });
            client.postBytesIdentity(url, bytes2);
        } catch (Exception e) {
        }

    }
}
