/*
 * Fetches the user's note book list with client.getIdentity on url and un-gzips the byte response.
 * It parses the result into NoteBook items, filters and sorts them newest first, and hands them to
 * listener.onSuccess. Event 0 and any decode or parse failure go to listener.onError, and both
 * paths skip a null listener.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.NoteBook;

class NoteListRequest extends RestoreTask {

    public NoteListRequest(String userId, String deviceId, String act) {
        super(userId, deviceId, act);
    }

    /**
     * Expects a gzipped UTF-8 JSON body whose res array holds the note books; on status 0 a
     * missing res array yields an empty list.
     */
    private void parseNotes(byte[] bytes) {
        try {
            byte[] gzipBytes = Zip.unGZip(bytes);
            JSONObject jSONObject = new JSONObject(new String(gzipBytes, "UTF-8"));
            // Only status "0" is delivered. Any other status ends with neither onSuccess nor
            // onError.
            if (jSONObject.optString("status", "").equals("0")) {
                int i = 0;
                JSONArray optJSONArray = jSONObject.optJSONArray(CloudUtil.RESULT_RES);
                if (optJSONArray != null) {
                    i = optJSONArray.length();
                }
                ArrayList<NoteBook> arrayList = new ArrayList<>();
                for (int i2 = 0; i2 < i; i2++) {
                    NoteBook noteBook = new NoteBook();
                    noteBook.fromJson(optJSONArray.getJSONObject(i2));
                    // Entries whose flag is 0 are dropped.
                    if (noteBook.flag != 0) {
                        arrayList.add(noteBook);
                    }
                }
                // Sorting is skipped for zero or one entry.
                if (arrayList.size() > 1) {
                    Collections.sort(arrayList, CloudUtil.getComparatorCloudNoteBookDate());
                }

                if( listener != null)
                    listener.onSuccess(arrayList);
            }
        } catch (Exception e) {
            // Decode or parse failures are logged and reported through onError.
            LOG.e(e);
            notifyError(0);
        }
    }

    @Override
    public void execute() {
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel channel, int eventIndex, final Object obj) {
                // Event 6 carries the response bytes; events other than 0 and 6 are ignored.
                switch (eventIndex) {
                    case 0:
                        notifyError(eventIndex);
                        break;
                    case 6:
                        parseNotes((byte[])obj);
                        break;
                }
            }
        });
        client.getIdentity(url);
    }

    @Override
    public void notifyError(int tag) {
        if( listener != null)
            listener.onError(tag);
    }
}
