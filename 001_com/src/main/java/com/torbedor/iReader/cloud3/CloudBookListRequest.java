/*
 * Requests the cloud bookshelf list as a NetworkThread and reports it through a ListCallback.
 * execute() installs a listener on the inherited client and issues getIdentity on the URL. When
 * raw bytes arrive, parseBytes gunzips them, decodes UTF-8 JSON and reads res.bookList. It passes
 * that list to CloudUtil.parseBookList before calling onSuccess with the type given at
 * construction.
 */
package com.torbedor.iReader.cloud3;

import app.core.CloudShelfBook;
import app.core.HttpEventListener;
import app.core.ListCallback;
import app.core.NetworkThread;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudBookListRequest extends NetworkThread {
    private ListCallback listener3;
    private int type;
    private int count;

    public CloudBookListRequest(ListCallback listener, int type, String url, String strUser, String keyHashed) {
        super(null, url, strUser, keyHashed);
        this.type = type;
        this.listener3 = listener;
    }

    @Override
    public void execute() {
        client.setOnHttpEventListener(new HttpEventListener(){

            @Override
            public void onHttpEvent(HttpChannel request, int what, Object obj) {
                switch (what) {
                    // request failed
                    case 0:
                        if( listener3 != null)
                            listener3.onError("");
                        break;
                    // response bytes received
                    case 6:
                        parseBytes((byte[])obj);
                        break;
                    default:
                        break;
                }
            }

        });
        client.getIdentity(url);

    }

    private void parseBytes(byte[] obj) {
        // While isActive() is false the response is dropped and no callback runs.
        if(!isActive())
            return;

        byte[] respRead = obj;
        try {
            if (respRead != null && respRead.length > 0) {
                byte[] bytes = Zip.unGZip(respRead);
                String respString = new String(bytes, "UTF-8");
                LOG.I("Cloud", respString);
                // A missing "res" object makes optJSONObject return null, so the next line throws
                // and the catch routes the failure to onError.
                JSONObject obj2 = new JSONObject(respString);
                JSONObject response = obj2.optJSONObject("res");
                JSONArray books = response.getJSONArray("bookList");
                int size = books == null ? 0 : books.length();
                LOG.I("LOG", "size:" + size);
                ArrayList<CloudShelfBook> bookList = null;
                // An empty bookList yields onSuccess with a null list, not an empty one.
                if (size > 0) {
                    bookList = CloudUtil.parseBookList(books);
                }
                if (listener3 != null) {
                    listener3.onSuccess(type, bookList, 0, 0);
                }
                return;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        if (listener3 != null) {
            listener3.onError("云端书籍列表获取失败");
        }
    }

    /**
     * parseBytes reads listener3 only when the response arrives, so replacing it before then sends
     * the result to the new callback.
     */
    public void setListenerCloudList(ListCallback listener) {
        this.listener3 = listener;
    }
}
