/*
 * Requests one page of the cloud bookshelf with the inherited client and url, and on event 6
 * decompresses the gzipped body and reads totalPages, total and bookList from its res object.
 * Parsed items are sorted and passed with the page number to the ListCallback's onSuccess; an
 * empty body or any parse failure calls onError with a fixed message, and event 0 calls onError
 * with an empty one.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CloudBookItem;
import app.core.HttpEventListener;
import app.core.ListCallback;
import app.core.NetworkThread;

/**
 * Fetches one page of the cloud bookshelf listing.
 */
class CloudBookListTask extends NetworkThread {
    /**
     * Read only when the reply arrives, so a listener set through setListenerCloudList() before
     * then receives the result.
     */
    private ListCallback listener2;
    private int page;
    private int totalPages;

    public CloudBookListTask(ListCallback listener, int page, String url, String path, String tag) {
        super(null, url, path, tag);
        this.page = page;
        listener2 = listener;
    }

    public void setListenerCloudList(ListCallback listener) {
        listener2 = listener;
    }

    // Parse book list (GZip decompression + JSON)
    private void parseBookList(byte[] result) {
        // Once the task is inactive no callback fires at all.
        if (!isActive()) {
            return;
        }

        ArrayList<CloudBookItem> bookList = new ArrayList<>();
        if (result != null && result.length > 0) {
            try {
                byte[] jsonData = Zip.unGZip(result);
                String string = new String(jsonData, "UTF-8");
                LOG.I("Cloud", string);
                JSONObject jsonObject = new JSONObject(string);
                JSONObject jsonRes = jsonObject.optJSONObject("res");

                // getInt and getJSONArray throw when a key is missing, and a missing res makes
                // this call fail, so each of these cases ends in onError below.
                totalPages = jsonRes.getInt("totalPages");
                int total = jsonRes.getInt("total");
                JSONArray jsonArray = jsonRes.getJSONArray("bookList");
                int numBooks = jsonArray == null ? 0 : jsonArray.length();

                LOG.I("LOG", "size:" + numBooks);
                if (numBooks > 0) {
                    for (int i = 0; i < numBooks; i++) {
                        JSONObject tempJsonObject = jsonArray.getJSONObject(i);
                        // Entries CloudUtil cannot parse come back null and are dropped; an empty
                        // bookList still reports success with an empty list.
                        CloudBookItem item = CloudUtil.parseCloudBookItem(tempJsonObject);
                        if (item != null) {
                            bookList.add(item);
                        }
                    }

                    if (bookList.size() > 1) {
                        Collections.sort(bookList, CloudUtil.getComparatorCloudDownloadBook());
                    }
                }

                if (listener2 != null) {
                    listener2.onSuccess(page, bookList, totalPages, total);
                }
                // Returning here keeps the error callback below from also firing after success.
                return;
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        if (listener2 != null) {
            listener2.onError("云端书籍列表获取失败");
        }
    }

    // Execute request, listener handles success and error
    @Override
    public void execute() {
        client.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                switch (event) {
                    case 6:
                        CloudBookListTask.this.parseBookList((byte[]) data);
                        break;
                    case 0:
                        if (listener2 != null) {
                            listener2.onError("");
                        }
                        break;
                }
            }
        });
        client.getIdentity(url);
    }


}
