/*
 * Finds a font's family name by walking its table directory to the "name" table and decoding the
 * first non-empty name record with name id 1. load opens the file, keeps it in a field, and reads
 * through the shared OffsetTable, TableRecord, NameTableHeader and NameRecord objects in file
 * order, so each read starts where the previous structure ended. close must be called afterwards
 * to release the file.
 */
package com.torbedor.iReader.read.Font;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FontNameLoader {
    /**
     * load leaves this open on every path; only close releases and clears it.
     */
    public RandomAccessFile file;
    public NameRecord nameRecord;
    public OffsetTable offsetTable;
    public TableRecord tableRecord;
    public NameTableHeader nameTableHeader;

    public FontNameLoader() {
        this.nameRecord = new NameRecord();
        this.offsetTable = new OffsetTable();
        this.tableRecord = new TableRecord();
        this.nameTableHeader = new NameTableHeader();
    }

    public String load(String fontPath) throws FontException {
        try {
            this.file = new RandomAccessFile(fontPath, "r");
            boolean found = false;
            this.offsetTable.read(this.file);

            int length;
            // length serves first as the table loop counter and later as the byte count of a name
            // string. When the loop breaks, tableRecord still holds the matching record, and its
            // offset is used below.
            for (length = 0; length < this.offsetTable.numTables; ++length) {
                this.tableRecord.read(this.file);
                // "name" table
                if ((this.tableRecord.tag[0] == 110 || this.tableRecord.tag[0] == 78) && (this.tableRecord.tag[1] == 97 || this.tableRecord.tag[1] == 65) && (this.tableRecord.tag[2] == 109 || this.tableRecord.tag[2] == 77) && (this.tableRecord.tag[3] == 101 || this.tableRecord.tag[3] == 69)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return null;
            } else {
                this.file.seek(this.tableRecord.offset);
                this.nameTableHeader.read(this.file);
                String fontName = null;
                byte[] strBuf = new byte[128];

                for (int i = 0; i < this.nameTableHeader.count; ++i) {
                    this.nameRecord.read(this.file);
                    // name id 1: font family name
                    if (1 == this.nameRecord.nameId) {
                        long oldPos = this.file.getFilePointer();
                        // String data sits at the table offset plus the header's stringOffset plus
                        // the record's offset, e.g. 1000 + 200 + 30 = 1230.
                        this.file.seek(this.tableRecord.offset + this.nameTableHeader.stringOffset + this.nameRecord.offset);
                        length = this.nameRecord.length;
                        if (length > strBuf.length) {
                            strBuf = new byte[length];
                        }

                        this.file.readFully(strBuf, 0, length);
                        // Platform 1 records decode as ISO-8859-1 and all others as UTF-16BE; a
                        // non-empty result returns at once without restoring the position.
                        fontName = new String(strBuf, 0, this.nameRecord.length, this.nameRecord.getCharset());
                        if (fontName.length() > 0) {
                            return fontName;
                        }

                        // Restores the position inside the record array, so after an empty string
                        // the next NameRecord.read continues with the following record.
                        this.file.seek(oldPos);
                    }
                }

                // Reached when no family-name record decodes to a non-empty string.
                return null;
            }
        } catch (IOException e) {
            // Any I/O failure, including reading past the end, is rethrown as ERR_IO_EXCEPTION.
            throw new FontException(e.toString(), FontException.ERR_IO_EXCEPTION, 0);
        }
    }

    public final void close() {
        if (this.file != null) {
            try {
                this.file.close();
            } catch (IOException e) {
            }

            this.file = null;
        }

    }
}
