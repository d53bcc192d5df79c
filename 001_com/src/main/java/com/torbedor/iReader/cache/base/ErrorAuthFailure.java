package com.torbedor.iReader.cache.base;

/**
 * The server refused the request's credentials.
 */
@SuppressWarnings("serial")
public class ErrorAuthFailure extends ErrorVolley {
}
