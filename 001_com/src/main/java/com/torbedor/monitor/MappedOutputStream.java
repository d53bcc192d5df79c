/*
 * Wraps an output stream so each written byte is swapped for the table entry it indexes before
 * reaching the target; flush and close pass straight through.
 */
package com.torbedor.monitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

/**
 * 每个字节按映射表转换后写入目标流
 */
public class MappedOutputStream extends OutputStream {
    private OutputStream target;
    public char[] table = {};

    public MappedOutputStream(OutputStream out) {
        Objects.requireNonNull(out);
        target = out;
    }

    @Override
    public void close() throws IOException {
        target.close();
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public void write(int i) throws IOException {
        // The mask turns the byte into an index from 0 to 255; the char goes on as an int, and the
        // target keeps its low eight bits.
        target.write(table[i & 0xFF]);
    }
}
