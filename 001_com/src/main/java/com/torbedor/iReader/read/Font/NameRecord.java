/*
 * Holds one 12-byte name-table record: six big-endian 16-bit fields read in file order, plus the
 * charset used to decode its string.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class NameRecord {
    public int platformId;
    public int encodingId;
    public int languageId;
    public int nameId;
    public int length;
    public int offset;

    public final String getCharset() {
        // Platform 1 strings decode as ISO-8859-1; every other platform uses UTF-16BE.
        return 1 == platformId ? "ISO-8859-1" : "UTF-16BE";
    }

    public void read(DataInput in) throws IOException {
        // Masking with 65535 turns each signed short into 0..65535, e.g. 0xFFFF gives 65535, not
        // -1.
        this.platformId = (short) in.readShort() & 65535;
        this.encodingId = (short) in.readShort() & 65535;
        this.languageId = (short) in.readShort() & 65535;
        this.nameId = (short) in.readShort() & 65535;
        this.length = (short) in.readShort() & 65535;
        this.offset = (short) in.readShort() & 65535;
    }
}
