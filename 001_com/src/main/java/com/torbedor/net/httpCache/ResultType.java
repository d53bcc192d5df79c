/*
 * Form of the result a caller asks for, plus Error for failures.
 */
package com.torbedor.net.httpCache;

public enum ResultType {
    Bytes,
    Strings,
    Error
    }
