/*
 * IOException carrying a numeric code, -1 unless a constructor sets it, and optionally the
 * throwable that caused it.
 */
package com.torbedor.net;

import java.io.IOException;

class NetworkException extends IOException {
    private int code = -1;
    private Throwable originException;

    public int getCode() {
        return code;
    }

    public Throwable getOriginException() {
        return originException;
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, int code) {
        super(message);
        this.code = code;
    }

    public NetworkException() {
    }

    public NetworkException(int exceptionCode){
        code = exceptionCode;
    }

    public NetworkException(int exceptionCode,Throwable origin){
        code = exceptionCode;
        // Kept in its own field and not passed to IOException as the cause, so read it through
        // getOriginException.
        originException = origin;
    }
}
