package com.torbedor.iReader.exception;

/** A server reply whose code is not success; mCode is that code. */
public class JSONCodeException extends Exception {

    public final int mCode;

    public JSONCodeException(int code, String message) {
        super(message);
        mCode = code;
    }
}
