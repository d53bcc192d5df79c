package com.torbedor.iReader.JNI.engine;

/** Error the core fills in: a code and its message. */
public class ZLError {
    public int code;
    public String message;

    @Override
    public String toString() {
        return "ZLError{code=" + code + ", message=" + message + "}";
    }
}
