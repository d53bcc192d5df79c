package com.torbedor.nocket.core;

/**
 * Failure of the push connection: route lookup, socket connect, read or write.
 */
public class NocketException extends RuntimeException {

    public NocketException(String message) {
        super(message);
    }

    public NocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
