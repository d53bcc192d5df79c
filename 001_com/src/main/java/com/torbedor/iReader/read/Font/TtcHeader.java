/*
 * Parses a font collection header: the tag, a version, the font count and one offset per font,
 * plus the signature fields for version 2.0. read throws ERR_TTC_TAG_EXCEPTION when the tag isn't
 * a collection tag, which FontNameReader treats as a single font. It throws
 * ERR_VERSION_NOT_SUPPORT for any version other than 65536 (1.0) and 131072 (2.0).
 */
package com.torbedor.iReader.read.Font;

import java.io.DataInput;
import java.io.IOException;

public final class TtcHeader {
    public byte[] tag;
    public int version;
    public int numFonts;
    public long[] tableOffsets;
    public long dsigOffset;
    public long dsigLength;
    public long dsigTag;

    public TtcHeader() {
        this.tag = new byte[4];
    }

    public boolean read(DataInput in) throws IOException, FontException {
        this.tag[0] = 0;
        in.readFully(this.tag);
        if (isTtcTag()) {
            this.version = in.readInt();
            if (this.version == 65536 || this.version == 131072) {
                this.numFonts = in.readInt();
                // The array is reused when large enough, so its length can exceed numFonts, and
                // loops must stop at numFonts. A negative count with no array yet throws
                // NegativeArraySizeException.
                if (this.tableOffsets == null || this.tableOffsets.length < this.numFonts) {
                    this.tableOffsets = new long[this.numFonts];
                }

                for (int i = 0; i < this.numFonts; i++) {
                    // Each offset keeps only its low 31 bits.
                    this.tableOffsets[i] = (long) (Integer.MAX_VALUE & in.readInt());
                }

                if (this.version == 131072) {
                    // Read for version 2.0 only; the three fields are filled in file order: tag,
                    // length, offset.
                    this.dsigTag = (long) in.readInt() & 2147483647L;
                    this.dsigLength = (long) in.readInt() & 2147483647L;
                    this.dsigOffset = (long) in.readInt() & 2147483647L;
                }

                return true;
            } else {
                throw new FontException(FontException.ERR_VERSION_NOT_SUPPORT, this.version);
            }
        } else {
            throw new FontException(FontException.ERR_TTC_TAG_EXCEPTION, 0);
        }
    }

    // "ttcf" tag, case-insensitive
    public final boolean isTtcTag() throws IOException {
        return (this.tag[0] == 116 || this.tag[0] == 84) && (this.tag[1] == 116 || this.tag[1] == 84) && (this.tag[2] == 99 || this.tag[2] == 67) && (this.tag[3] == 102 || this.tag[3] == 70);
    }
}
