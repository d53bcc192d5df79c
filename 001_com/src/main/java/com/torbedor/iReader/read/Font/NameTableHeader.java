/*
 * Reads the 6-byte name table header; count and stringOffset drive the record scan that follows
 * it.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameTableHeader {
    public int format;
    public int count;
    public int stringOffset;

    public void read(DataInput in) throws IOException {
        this.format = (short) in.readShort() & 2147483647;
        // count and stringOffset come out unsigned, 0..65535.
        this.count = (short) in.readShort() & 65535;
        this.stringOffset = (short) in.readShort() & 65535;
    }
}
