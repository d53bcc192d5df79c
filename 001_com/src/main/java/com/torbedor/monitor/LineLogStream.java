package com.torbedor.monitor;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.core.IdName;

/**
 * Splits written bytes into lines and puts each line, trailing newline included, on LogQueue under
 * the given type.
 */
public class LineLogStream extends OutputStream {
    private StringBuilder lineBuffer = new StringBuilder();
    private ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
    private int type = 0;

    public LineLogStream(int type) {
        super();
        this.type = type;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Non-ASCII bytes are held until the next ASCII byte and then decoded as UTF-8.
        if ((oneByte & 0x80) != 0) {
            pendingBytes.write(oneByte);
            return;
        }
        if (pendingBytes.size() > 0) {
            lineBuffer.append(pendingString());
            pendingBytes.reset();
        }
        lineBuffer.append((char) oneByte);
        if (oneByte == '\n') {
            flushLine();
        }
    }

    private void flushLine() {
        try {
            if (!TextUtils.isEmpty(getStreamString())) {
                IdName item = new IdName(type, getStreamString());
                LogQueue.getInstance().enqueue(item);
                // If enqueue throws, reset is skipped and the text stays buffered, to be joined
                // with the next line.
                reset();
            }
        } catch (Exception e) {
        }
    }

    public String getStreamString() {
        return lineBuffer.toString() + pendingString();
    }

    private String pendingString() {
        return new String(pendingBytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public void reset() {
        lineBuffer.setLength(0);
        pendingBytes.reset();
    }
}
