package com.torbedor.iReader.cache.base;

/**
 * The response arrived but could not be parsed.
 */
@SuppressWarnings("serial")
public class ErrorParse extends ErrorVolley {
    public ErrorParse(NetworkResponse response) {
        super(response);
    }

    public ErrorParse(Throwable cause) {
        super(cause);
    }
}
