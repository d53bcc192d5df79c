package com.torbedor.iReader.read.Font;

/** A font file whose name table cannot be read. */
public class FontException extends Exception {
    public static final int ERR_IO_EXCEPTION = 1;
    public static final int ERR_TTC_TAG_EXCEPTION = 2;
    public static final int ERR_VERSION_NOT_SUPPORT = 3;

    private final int errCode;

    public FontException() {
        this("font name not found", 0, 0);
    }

    public FontException(int errCode, int value) {
        this("font error " + errCode + ", value " + value, errCode, value);
    }

    public FontException(String message, int errCode, int value) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
