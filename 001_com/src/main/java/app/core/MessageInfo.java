/*
 * Holds one push message and converts it between a binary stream, JSON and plain getters and
 * setters. readFields and writeFields use the same field order: id, type, jobId, tag, title, a
 * gzip flag with a byte block, createTs, then expireTs, so a record written by one reads back with
 * the other. Gzip bytes read from the stream are kept and written out again unchanged until
 * setContent clears them. JSON carries only the text content, never the compressed bytes.
 */
package app.core;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息信息
 */
public class MessageInfo {
    public static final int DEFAULT_LIMIT = 60;
    private long id;
    private byte type;
    private long jobId;
    private String tag;
    private String title;
    private String content;
    private long createTs;
    private long expireTs;
    /**
     * transient keeps these bytes out of Java serialization. readFields sets them from a gzip
     * block and setContent clears them; while they are set, writeFields sends them instead of
     * content.
     */
    private transient byte[] compressedContent;

    public MessageInfo() {
    }

    /**
     * jobId stays 0 and compressedContent stays null, so writeFields sends content as plain text.
     */
    public MessageInfo(long id, byte type, String tag, String title, String content, long createTs, long expireTs) {
        this.id = id;
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.createTs = createTs;
        this.expireTs = expireTs;
    }

    /**
     * Reads must follow the exact order writeFields uses, because a mismatch shifts every later
     * field.
     */
    public void readFields(DataReader reader) {
        this.id = reader.readLong();
        this.type = reader.readByte();
        this.jobId = reader.readLong();
        this.tag = reader.readString();
        this.title = reader.readString();
        // The flag decides whether the next byte block is gzip data or plain text in
        // PushMessageConstants.CHARSET.
        boolean isGzip = reader.readBoolean();
        if (isGzip) {
            this.compressedContent = reader.readBytes();
            // Content is decoded right away, so getContent returns text on both branches.
            decompressContent();
        } else {
            this.content = new String(reader.readBytes(), PushMessageConstants.CHARSET);
        }
        this.createTs = reader.readLong();
        this.expireTs = reader.readLong();
    }

    public void writeFields(DataWriter writer) {
        writer.writeLong(id);
        writer.writeByte(type);
        writer.writeLong(jobId);
        writer.writeString(tag);
        writer.writeString(title);
        // While compressed bytes are held, they are written in place of content and the gzip flag
        // is true.
        if (compressedContent != null) {
            writer.writeBoolean(true);
            writer.writeBytes(compressedContent);
        } else {
            writer.writeBoolean(false);
            // The plain path encodes with PushMessageConstants.CHARSET, matching the decode in
            // readFields.
            writer.writeBytes(content.getBytes(PushMessageConstants.CHARSET));
        }
        writer.writeLong(createTs);
        writer.writeLong(expireTs);
    }

    public String getContent() {
        return content;
    }

    public long getCreateTs() {
        return createTs;
    }

    public long getExpireTs() {
        return expireTs;
    }

    public long getId() {
        return id;
    }

    public long getJobId() {
        return jobId;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public byte getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
        // Clearing the bytes makes the next writeFields send this new text uncompressed.
        this.compressedContent = null;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MessageInfo withJobId(long serverMsgId) {
        this.jobId = serverMsgId;
        return this;
    }

    /**
     * tag must be non-null here, as it must be in hasTag and isTagEmpty.
     */
    public boolean isDefaultTag() {
        return tag.equals(PushMessageConstants.DEFAULT_TAG);
    }

    /**
     * True only for a non-empty tag that is not PushMessageConstants.DEFAULT_TAG.
     */
    public boolean hasTag() {
        return !tag.isEmpty() && !tag.equals(PushMessageConstants.DEFAULT_TAG);
    }

    public boolean isTagEmpty() {
        return tag.isEmpty();
    }

    public void setExpireTs(long expireTs) {
        this.expireTs = expireTs;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void decompressContent() {
        // Decodes whatever compressedContent holds; readFields calls this right after filling
        // those bytes.
        this.content = GzipUtils.decompress(this.compressedContent);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("job_id", jobId);
            json.put("tag", tag);
            json.put("title", title);
            json.put("content", content);
            json.put("create_ts", createTs);
            json.put("expire_ts", expireTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void parseJson(JSONObject json) {
        this.id = json.optLong("id");
        // optInt gives 0 for a missing key, and the cast keeps the low 8 bits, so 300 becomes 44.
        this.type = (byte) json.optInt("type");
        this.jobId = json.optLong("job_id");
        // optString gives an empty string for a missing tag, which isTagEmpty then reports as
        // empty.
        this.tag = json.optString("tag");
        this.title = json.optString("title");
        this.content = json.optString("content");
        this.createTs = json.optLong("create_ts");
        this.expireTs = json.optLong("expire_ts");
    }

    @Override
    public String toString() {
        // The compressed bytes print as a list of numbers, or as null when absent.
        return "MessageInfo{" +
                "id=" + id +
                ", type=" + type +
                ", jobId=" + jobId +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createTs=" + createTs +
                ", expireTs=" + expireTs +
                ", compressedContent=" + Arrays.toString(compressedContent) +
                '}';
    }
}
