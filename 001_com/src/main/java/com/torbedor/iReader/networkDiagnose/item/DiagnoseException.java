package com.torbedor.iReader.networkDiagnose.item;

/**
 * Failure of one diagnostic step, with the time (ms) the step took before it failed.
 */
public class DiagnoseException extends Exception {

    private long time;

    public DiagnoseException(String message) {
        super(message);
    }

    public DiagnoseException(String message, long time) {
        super(message);
        this.time = time;
    }

    public DiagnoseException(String message, Throwable cause, long time) {
        super(message, cause);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
