/*
 * Reads a font's 12-byte offset table and rejects any version other than 1.0, so that the table
 * directory can be read right after it.
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class OffsetTable {
    public int majorVersion;
    public int minorVersion;
    public int numTables;
    public int searchRange;
    public int entrySelector;
    public int rangeShift;

    public void read(DataInput in) throws IOException, FontException {
        this.majorVersion = (short) in.readShort() & 0x7FFFFFFF;
        this.minorVersion = (short) in.readShort() & 0x7FFFFFFF;
        // On failure only four bytes have been consumed, and the detail is major << 16 | minor,
        // e.g. major 2, minor 0 gives 131072. The remaining fields are read only on success.
        if (this.majorVersion != 1 || this.minorVersion != 0) {
            throw new FontException(FontException.ERR_VERSION_NOT_SUPPORT, this.majorVersion << 16 | this.minorVersion);
        } else {
            this.numTables = (short) in.readShort() & 0x7FFFFFFF;
            this.searchRange = (short) in.readShort() & 0x7FFFFFFF;
            this.entrySelector = (short) in.readShort() & 0x7FFFFFFF;
            this.rangeShift = (short) in.readShort() & 0x7FFFFFFF;
        }
    }
}
