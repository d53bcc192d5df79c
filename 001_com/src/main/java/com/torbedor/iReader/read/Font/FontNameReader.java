/*
 * Returns a display name for a font file, reading either a single font or each font of a
 * collection in turn. getFontNameFromPath first tries TtcHeader. When the tag is not a collection
 * tag it rewinds and treats the file as one font; otherwise it seeks to each font's offset table
 * and calls getFontName until one yields a name. getFontName walks the table directory to the
 * "name" table and scans its records, preferring a family name in language 2052 and falling back
 * to the first non-empty family name. The header and record objects are reused across every read,
 * and the cancelled flag is checked in each loop so a scan can stop early.
 */
package com.torbedor.iReader.read.Font;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FontNameReader {
    public static final int NOT_FOUND = -1;

    public RandomAccessFile file;
    /**
     * Stays NOT_FOUND unless the last call parsed a collection header; in that case it holds that
     * header's font count.
     */
    public int fontCount = NOT_FOUND;
    public TtcHeader ttcHeader;
    public NameTableHeader nameTableHeader;
    public OffsetTable offsetTable;
    public TableRecord tableRecord;
    public NameRecord nameRecord;
    /**
     * Checked by the font and record loops; once set, they stop and return whatever name they
     * already have.
     */
    public boolean cancelled;

    public FontNameReader() {
        this.ttcHeader = new TtcHeader();
        this.nameTableHeader = new NameTableHeader();
        this.offsetTable = new OffsetTable();
        this.tableRecord = new TableRecord();
        this.nameRecord = new NameRecord();
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public long getFontCount() {
        return this.fontCount;
    }

    public boolean isFontCollection() {
        return fontCount != NOT_FOUND;
    }

    public String getFontNameFromPath(String fontPath) throws FontException {
        // Reset first so the result of an earlier path doesn't leak into this one.
        fontCount = NOT_FOUND;
        try {
            String lowerCasePath = fontPath.toLowerCase();
            if (lowerCasePath.endsWith(".tmp")) {
                // Rejected before any file is opened; the FontException catch below rethrows it
                // unchanged.
                throw new FontException();
            }

            // OTF paths are named by FILE.getNameNoPostfix and are never opened.
            if (lowerCasePath.endsWith(".otf")) {
                return FILE.getNameNoPostfix(fontPath);
            }

            file = new RandomAccessFile(fontPath, "r");
            try {
                ttcHeader.read(file);
                fontCount = (int) ttcHeader.numFonts;
                // Returns the first font in the collection that gives a name; returns null when
                // none does or the scan is cancelled.
                for (int i = 0; i < ttcHeader.numFonts && !isCancelled(); i++) {
                    file.seek(ttcHeader.tableOffsets[i]);
                    String name = getFontName();
                    if (name != null) {
                        return name;
                    }
                }
                return null;
            } catch (FontException e) {
                // not a font collection: read the file as a single font
                if (e.getErrCode() == FontException.ERR_TTC_TAG_EXCEPTION) {
                    file.seek(0);
                    return getFontName();
                }
                throw e;
            }
        } catch (IOException e2) {
            throw new FontException(e2.toString(), FontException.ERR_IO_EXCEPTION, 0);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (FontException e) {
            throw e;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early throws and returns.
            FILE.close(file);
        }
    }

    /**
     * Reads the offset table at the current position, so the caller must seek to a font's start
     * first. Returns null when the directory has no "name" table or the scan is cancelled before
     * reaching it.
     */
    private String getFontName() throws IOException, FontException {
        offsetTable.read(file);
        long nameTableOffset = -1;
        long maxpOffset = -1;
        int i = 0;
        while (true) {
            if (i >= offsetTable.numTables || isCancelled()) {
                break;
            }
            tableRecord.read(file);
            // "maxp" table
            if (tableRecord.tag[0] == 109 || tableRecord.tag[0] == 77) {
                if (tableRecord.tag[1] == 97 || tableRecord.tag[1] == 65) {
                    if (tableRecord.tag[2] == 120 || tableRecord.tag[2] == 88) {
                        if (tableRecord.tag[3] == 112 || tableRecord.tag[3] == 80) {
                            maxpOffset = tableRecord.offset;
                        }
                    }
                }
            }

            // "name" table
            if (tableRecord.tag[0] == 110 || tableRecord.tag[0] == 78) {
                if (tableRecord.tag[1] == 97 || tableRecord.tag[1] == 65) {
                    if (tableRecord.tag[2] == 109 || tableRecord.tag[2] == 77) {
                        if (tableRecord.tag[3] == 101 || tableRecord.tag[3] == 69) {
                            nameTableOffset = tableRecord.offset;
                            // Breaking here keeps tableRecord holding the name table's own record;
                            // the string seek below relies on its offset.
                            break;
                        }
                    }
                }
            }

            i++;
        }

        String name = null;
        byte[] buf = new byte[128];
        if (nameTableOffset == -1) {
            return null;
        }

        if (maxpOffset != -1) {
            file.seek(maxpOffset);
            file.readInt();
            file.readUnsignedShort();
        }

        file.seek(nameTableOffset);
        nameTableHeader.read(file);
        int j = 0;
        while (true) {
            if (j >= nameTableHeader.count || isCancelled()) {
                // Reached when all records are read or the scan is cancelled; gives the fallback
                // name or null.
                return name;
            }

            nameRecord.read(file);
            // name id 1: font family name
            if (1 == nameRecord.nameId) {
                long oldPos = file.getFilePointer();
                // String data lives at the name table offset plus stringOffset plus the record's
                // offset.
                file.seek(tableRecord.offset + nameTableHeader.stringOffset + nameRecord.offset);
                int length = nameRecord.length;
                if (length > buf.length) {
                    buf = new byte[length];
                }

                // language id 2052: simplified Chinese, preferred
                if (length > 0 && nameRecord.languageId == 2052) {
                    file.readFully(buf, 0, length);
                    String localName = new String(buf, 0, nameRecord.length, nameRecord.getCharset());
                    if (!TextUtils.isEmpty(localName)) {
                        name = localName;
                        break;
                    }
                }

                // Only the first non-empty fallback is kept; later ones don't replace it.
                if (name == null && nameRecord.length > 0) {
                    file.readFully(buf, 0, nameRecord.length);
                    String tmp = new String(buf, 0, nameRecord.length, nameRecord.getCharset());
                    if (!TextUtils.isEmpty(tmp)) {
                        name = tmp;
                    }
                }

                // Returns to the record array so the next record is read in order.
                file.seek(oldPos);
            }

            j++;
        }
        return name;
    }
}
