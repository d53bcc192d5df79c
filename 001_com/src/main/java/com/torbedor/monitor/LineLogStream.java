package com.torbedor.monitor;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;

import app.core.IdName;

/**
 * Splits written bytes into lines and puts each line, trailing newline included, on LogQueue under
 * the given type.
 */
public class LineLogStream extends OutputStream {
    private StringBuilder lineBuffer = new StringBuilder();
    private int type = 0;

    public LineLogStream(int type) {
        super();
        this.type = type;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Each byte is cast straight to a char, so only single-byte characters come through
        // unchanged.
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
        return lineBuffer.toString();
    }

    public void reset() {
        lineBuffer.setLength(0);
    }
}
