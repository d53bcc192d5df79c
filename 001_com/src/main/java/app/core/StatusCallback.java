/*
 * Reports a status code with a message, and separately a detail string.
 */
package app.core;

public interface StatusCallback {
    void onStatus(int status, String message);

    void onDetail(String detail);
}
