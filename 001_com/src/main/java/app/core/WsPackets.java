/*
 * Decoders for binary packets. Each is a DataReader subclass over a ByteBuffer with the fixed type
 * 1, a distinct opcode from 0 to 6, and a name. decode() reads the payload through the inherited
 * read helpers in a fixed order and stores the values for the getters. The getters return zero or
 * null until decode() has run.
 */
package app.core;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class WsPackets {

    /**
     * Opcode 0, named ok, has no payload, so decode() reads nothing from the buffer.
     */
    public static final class Ok extends DataReader {

        public Ok(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 0;
        }

        @Override
        public String name() {
            return "ok";
        }

        @Override
        public void decode() {
        }
    }

    /**
     * Opcode 1 carries a short code followed by a string reason.
     */
    public static final class ErrorResponse extends DataReader {
        private int code;
        private String reason;

        public ErrorResponse(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 1;
        }

        @Override
        public String name() {
            return "error";
        }

        @Override
        public void decode() {
            // The read order must match the byte layout. Reading the reason first would consume
            // the code bytes as part of the string.
            code = readShort();
            reason = readString();
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Opcode 2 carries a single int, stored as the heartbeat period.
     */
    public static class Meta extends DataReader {
        private int heartbeatPeriod;

        public Meta(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 2;
        }

        @Override
        public String name() {
            return "meta";
        }

        @Override
        public void decode() {
            heartbeatPeriod = readInt();
        }

        public int getHeartbeatPeriod() {
            return heartbeatPeriod;
        }
    }

    /**
     * Opcode 3 hands its whole payload to MessageInfo.readFields, which reads from this same
     * reader.
     */
    public static class Message2 extends DataReader {
        private MessageInfo message;

        public Message2(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 3;
        }

        @Override
        public String name() {
            return "message";
        }

        @Override
        public void decode() {
            // A new MessageInfo is created on each decode, so decoding again replaces the earlier
            // message and does not merge into it.
            message = new MessageInfo();
            message.readFields(this);
        }

        public MessageInfo getMessage() {
            return message;
        }
    }

    /**
     * Opcode 4, named online, has no payload.
     */
    public static class Online extends DataReader {

        public Online(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 4;
        }

        @Override
        public String name() {
            return "online";
        }

        @Override
        public void decode() {
        }
    }

    /**
     * Opcode 5 carries a count followed by that many strings.
     */
    public static class TagList extends DataReader {
        private Set<String> tags;

        public TagList(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 5;
        }

        @Override
        public String name() {
            return "tag_list";
        }

        @Override
        public void decode() {
            // A count of 0 gives an empty set. Duplicates collapse, so a count of 3 with tags a,
            // b, a gives a set of size 2. A negative count would make the HashSet constructor
            // throw IllegalArgumentException.
            short size = readCount();
            tags = new HashSet<>(size);
            for (int i = 0; i < size; i++) {
                tags.add(readString());
            }
        }

        public Set<String> getTags() {
            return tags;
        }
    }

    /**
     * Opcode 6 carries a long request id, a short status code and then a result string.
     */
    public static class HttpProxyResponse extends DataReader {
        private long reqId;
        private short statusCode;
        private String result;

        public HttpProxyResponse(ByteBuffer byteBuffer) {
            super(byteBuffer);
        }

        @Override
        public byte type() {
            return 1;
        }

        @Override
        public byte opcode() {
            return 6;
        }

        @Override
        public String name() {
            return "http_proxy_response";
        }

        @Override
        public void decode() {
            // These three reads must stay in this order to match the payload layout; their widths
            // add up to 8 plus 2 bytes before the string.
            reqId = readLong();
            statusCode = readShort();
            result = readString();
        }

        public long getReqId() {
            return reqId;
        }

        public String getResult() {
            return result;
        }

        public short getStatusCode() {
            return statusCode;
        }
    }
}
