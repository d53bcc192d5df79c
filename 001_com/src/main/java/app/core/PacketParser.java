package app.core;

import java.nio.ByteBuffer;

/** Turns one received socket frame (type byte, opcode byte, body) into its WsPackets reader. */
public class PacketParser {

    /** null for a frame of an unknown type or opcode. */
    public static DataReader parse(ByteBuffer data) {
        if (data == null || data.remaining() < 2) {
            return null;
        }
        byte type = data.get();
        byte opcode = data.get();
        if (type != 1) {
            return null;
        }
        switch (opcode) {
            case 0:
                return new WsPackets.Ok(data);
            case 1:
                return new WsPackets.ErrorResponse(data);
            case 2:
                return new WsPackets.Meta(data);
            case 3:
                return new WsPackets.Message2(data);
            case 4:
                return new WsPackets.Online(data);
            case 5:
                return new WsPackets.TagList(data);
            case 6:
                return new WsPackets.HttpProxyResponse(data);
            default:
                return null;
        }
    }
}
