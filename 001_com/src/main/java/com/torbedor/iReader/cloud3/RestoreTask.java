/*
 * Requests a book's annotations from the cloud and applies the reply to local data. execute loads
 * the local version record for bookId and, if it loads, puts the note, scale-note and bookmark
 * version lists with an MD5 of each serialized list into a BookVersionRequest along with savePath
 * and tag. The record is also stored in items, which handleResponse later hands to
 * CloudBookSyncer. sendRequest gzips the request and posts it; HTTP events 5 and 6 route the reply
 * to handleResponse, which reports the syncer's bookNotes through listener.onSuccess. Failures in
 * execute and handleResponse report error code 0.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.LocalBookVersion;
import com.torbedor.iReader.cloud3.vo.BookVersionRequest;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.NetworkThread;
import app.core.StringUtil;

class RestoreTask extends NetworkThread {
    /**
     * Keyed by the book id as a string; created fresh in execute and read in handleResponse.
     */
    public LinkedHashMap<String, LocalBookVersion> items;
    public long bookId;
    private LayoutCore layoutCore;

    /**
     * With this constructor bookId stays 0 and layoutCore stays null.
     */
    public RestoreTask(String url, String userName, String userType) {
        super(null, userName, userType, url);
    }

    public RestoreTask(LayoutCore layoutCore, long bookId, String url, String userName, String userType) {
        super(null, userName, userType, url);
        this.bookId = bookId;
        this.layoutCore = layoutCore;
    }

    @Override
    public void execute() {
        items = new LinkedHashMap<>();
        try {
            BookVersionRequest req = new BookVersionRequest();
            req.user = savePath;
            req.rightsToken = tag;
            LocalBookVersion book = new LocalBookVersion(bookId);
            // If the local record fails to load, the request is still sent without bookVersions
            // and items stays empty.
            if (book.loadBook()) {
                BookVersionRequest.BookVersion vBV = new BookVersionRequest.BookVersion();
                vBV.bookId = String.valueOf(book.bookId);
                vBV.notesVerList = book.getNoteVersions();
                vBV.scaleNotesVerList = book.getScaleNoteVersions();
                vBV.marksVerList = book.getMarkVersions();
                // Each digest is taken over the string form of the array built from that
                // category's version list.
                vBV.notesMd5 = MD5.getMD5(vBV.buildVersionArray(vBV.notesVerList).toString());
                vBV.scaleNotesMd5 = MD5.getMD5(vBV.buildVersionArray(vBV.scaleNotesVerList).toString());
                vBV.marksMd5 = MD5.getMD5(vBV.buildVersionArray(vBV.marksVerList).toString());
                req.bookVersions = vBV;
                items.put(String.valueOf(book.bookId), book);
            }
            LOG.I("Cloud", "Restore:" + req.getJSONObject().toString());
            sendRequest(req.getJSONObject().toString());
        } catch (Exception e) {
            LOG.e(e);
            notifyError(0);
        }
    }

    public void notifyError(int errorCode) {
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    public void handleResponse(Object data) {
        // Replies arriving once the task is no longer active are dropped without calling the
        // listener.
        if (!isActive()) return;
        byte[] result = Zip.unGZip((byte[]) data);
        try {
            String json = new String(result, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);
            // Success needs status "0" and a "res" object with "bookbase". Any other reply reports
            // error 0. Unzip or parse failures are logged and report error 0 as well.
            if (jsonObject.optString("status", "").equals("0")) {
                ArrayList allAnnotations = new ArrayList<>();
                JSONObject jsonBook = jsonObject.optJSONObject("res");
                // The "fromType" flag is read from the top level of the reply, not from "res".
                boolean isEbk = "ebk".equals(jsonObject.optString("fromType"));
                if (jsonBook != null && jsonBook.optJSONObject("bookbase") != null) {
                    CloudBookSyncer syncer = new CloudBookSyncer();
                    syncer.applyCloudData(items, jsonBook, isEbk, layoutCore);
                    // The success list always holds one element, the syncer's bookNotes after
                    // applyCloudData has run.
                    allAnnotations.add(syncer.bookNotes);
                    if (listener != null) {
                        listener.onSuccess(allAnnotations);
                    }
                } else {
                    notifyError(0);
                }
            } else {
                notifyError(0);
            }
        } catch (Exception e) {
            LOG.e(e);
            notifyError(0);
        }
    }

    public void sendRequest(String json) {
        // An empty request is not sent and no listener method is called.
        if (StringUtil.isEmpty(json)) return;
        try {
            byte[] postData = Zip.gZip(json.getBytes("UTF-8"));
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel thread, int event, Object param) {
                    // event 0 is reported as a failure, events 5 and 6 carry the response
                    switch (event) {
                        case 0:
                            // The event number itself is passed as the error code, so this reports
                            // 0.
                            if (listener != null) {
                                listener.onError(event);
                            }
                            break;
                        case 5:
                        case 6:
                            handleResponse(param);
                            break;
                    }
                }
            });
            // Other events are ignored, and exceptions thrown while preparing or posting are
            // caught without calling the listener.
            client.postBytesIdentity(url, postData);
        } catch (Exception e) {
        }
    }
}
