/*
 * Builds one upload that backs up a book's reading state together with a single annotation, gzips
 * it and posts it to the url given to the superclass. execute assembles a per-book object from
 * bookBaseJson, an empty bookmark list and either a "booknotes" entry built by noteJson for a
 * BookHighLight or a "bookScaleNotes" entry from a PercentIdea's own JSON. It then wraps that
 * object with the inherited savePath and tag fields. The HTTP listener ignores every event and
 * exceptions are caught without reporting, so the task gives its caller no result.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.Annotation;
import app.core.HttpEventListener;
import app.core.NoteBook;
import app.core.StringUtil;

/**
 * One instance uploads exactly one annotation of one book; a new task is needed for each note.
 */
public class NoteBackupTask extends CloudBackupTask {
    /**
     * Copy of the constructor's last argument, which is also passed to the superclass, written
     * into the book base as "deviceName".
     */
    private String deviceName;
    private NoteBook bookRecord;
    private Annotation note;

    /**
     * The superclass receives null as its first argument; the note and book record are kept only
     * here.
     */
    public NoteBackupTask(NoteBook bookRecord, Annotation note, String url, String userName, String userType, String str4) {
        super(null, url, userName, userType, str4);
        this.deviceName = str4;
        this.note = note;
        this.bookRecord = bookRecord;
    }

    /**
     * Uses org.json so values are escaped by the library; keys are sent exactly as spelled here.
     * If any put throws, the catch keeps the fields added so far and the partial object is still
     * returned.
     */
    private String bookBaseJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("name", this.bookRecord.name);
            jSONObject.put("type", this.bookRecord.type);
            jSONObject.put("readpostion", this.bookRecord.readPosition);
            jSONObject.put("readpercent", this.bookRecord.readPercent);
            jSONObject.put("bookid", this.bookRecord.bookId);
            jSONObject.put("updatetime", this.bookRecord.updateTime);
            jSONObject.put("marknum", this.bookRecord.markNum);
            jSONObject.put("notenum", this.bookRecord.noteNum);
            jSONObject.put("noteScaleNum", this.bookRecord.noteScaleNum);
            jSONObject.put("deviceName", this.deviceName);
        } catch (Exception e) {
        }
        return jSONObject.toString();
    }

    // Escapes text for use inside a hand-built JSON string literal
    private static String escapeJson(String value) {
        // quote adds the surrounding quotes and escapes the content, e.g. a"b becomes "a\"b"; the
        // substring below strips the outer quotes, giving a\"b for splicing between quotes written
        // by hand.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Hand-built JSON for a highlight; it casts the note to BookHighLight, which execute only does
     * after an instanceof check. The same timestamp is written as both "style" and "marktime".
     */
    private String noteJson() {
        long currentTimeMillis = System.currentTimeMillis();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{').append("\"")
                .append("uniquecheck")
                .append("\"").append(":").append("\"")
                .append(CloudUtil.concatThree(this.bookRecord.bookId, this.note.positionS, this.note.positionE))
                .append("\",").append("\"")
                .append("style").append("\"")
                .append(":").append(currentTimeMillis).append(",").append("\"")
                .append("color").append("\"")
                .append(":").append(((BookHighLight) this.note).color)
                .append(",").append("\"").append("summary")
                .append("\"").append(":").append("\"");
        // An empty summary is written as an empty quoted string.
        if (StringUtil.isEmpty(this.note.summary)) {
            stringBuilder.append("");
        } else {
            stringBuilder.append(escapeJson(this.note.summary));
        }
        stringBuilder.append("\",");
        if (note.remark != null) {
            stringBuilder.append("\"")
                    .append("remark").append("\"")
                    .append(":").append("\"")
                    .append(escapeJson(note.remark))
                    .append("\",");
        } else {
            // placeholder remark sent for notes without one
            stringBuilder.append("\"")
                    .append("remark").append("\"")
                    .append(":").append("\"")
                    .append("1234@5678&0000")
                    .append("\",");
        }
        // positionstart and positionend are written as quoted strings, while positionstartl and
        // positionendl are bare numbers.
        stringBuilder.append("\"").append("positionstart")
                .append("\"").append(":").append("\"")
                .append(this.note.positionS).append("\",").append("\"")
                .append("notesType").append("\"").append(":")
                .append("\"")
                .append(((BookHighLight) this.note).mIdea.notesType)
                .append("\",").append("\"")
                .append("positionend").append("\"")
                .append(":").append("\"").append(this.note.positionE)
                .append("\",").append("\"")
                .append("positionstartl").append("\"")
                .append(":").append(((BookHighLight) this.note).positionSL)
                .append(",").append("\"")
                .append("positionendl").append("\"")
                .append(":").append(((BookHighLight) this.note).positionEL)
                .append(",").append("\"")
                .append("marktime").append("\"").append(":")
                .append(currentTimeMillis).append('}');
        return stringBuilder.toString();
    }

    @Override
    public void execute() {

        // account holds the single book object that later goes inside the "books" array.
        StringBuilder account = new StringBuilder();
        account.append('{');
        account.append("\"").append("bookbase").append("\"").append(":").append(bookBaseJson());
        account.append(",");
        // Bookmarks are always sent as an empty array in this upload.
        account.append("\"").append("bookmarks").append("\"").append(":").append('[').append("]");
        account.append(",");

        // Only BookHighLight and PercentIdea notes add a notes array and the closing brace.
        if (note instanceof BookHighLight) {
            account.append("\"").append("booknotes").append("\"").append(":").append('[');

            account.append(noteJson())
                    .append(']').append('}');
        } else if (note instanceof PercentIdea) {
            PercentIdea idea = ((PercentIdea) this.note);
            account.append("\"").append("bookScaleNotes").append("\"").append(":").append('[');
            // The scale note serializes itself; its JSON object is appended as is.
            Object obj = idea.getJSONObject();
            account.append(obj.toString())
                    .append(']').append('}');
        }

        try {
            String json = account.toString();
            // The outer envelope carries the inherited savePath and tag fields under "usr" and
            // "rgt".
            json = "{\"usr\":\"" + savePath + "\",\"rgt\":\"" + tag + "\",\"books\":[" + json + "]}";
            byte[] temp = json.getBytes("UTF-8");
            // The UTF-8 bytes are gzip-compressed before posting.
            temp = Zip.gZip(temp);
            client.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel channel, int i, Object o) {

                }
            });
            client.postBytesIdentity(url, temp);
        } catch (Exception e) {
        }
    }
}
