/*
 * Holds one 16-byte table directory entry: a 4-byte tag, then checksum, offset and length. It can
 * also check the checksum over the table's data.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class TableRecord {
    public byte[] tag;
    public long checksum;
    public long length;
    public long offset;

    public TableRecord() {
        this.tag = new byte[4];
    }

    public void read(DataInput in) throws IOException {
        in.readFully(this.tag);
        this.checksum = (long) in.readInt() & 4294967295L;
        this.offset = (long) in.readInt() & 2147483647L;
        this.length = (long) in.readInt() & 2147483647L;
    }

    /**
     * The caller must seek to offset first. Words are summed modulo 2^32 and compared with the
     * stored checksum.
     */
    public final boolean verifyChecksum(DataInput in) throws IOException {
        // number of 4-byte words, rounded up
        int length = (int) (this.length + 3L & -4L) / 4;
        long n = 0L;

        for (int i = 0; i < length; ++i) {
            n = (n + ((long) in.readInt() & 4294967295L)) & 4294967295L;
        }

        return n == this.checksum;
    }
}
