package com.torbedor.iReader.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a request one byte at a time and never ahead, so the body stays in the stream for whoever
 * reads it after the headers. Each byte is one char (the headers are ASCII).
 */
public class ChannelReader extends Reader {

    private final InputStream in;

    public ChannelReader(InputStream in) {
        this.in = in;
    }

    /** The next byte (0-255), or -1 at the end of the stream. */
    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int b = in.read();
            if (b == -1) {
                return count == 0 ? -1 : count;
            }
            cbuf[off + count++] = (char) b;
            if (in.available() <= 0) {
                break;
            }
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
