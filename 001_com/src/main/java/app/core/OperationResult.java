/*
 * Bundles a status code, result text, location, error message, exception and elapsed time.
 * toString prints one field per line, with an empty exception part when there is none.
 */
package app.core;

import java.util.Locale;

public class OperationResult {
    public int code;
    public String result;
    public String location;
    public String errorMsg;
    public Exception exception;
    public long elapsedMs;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "code:%d\nresult:%s\nlocation:%s\nerrorMsg:%s\nexception:%s",
                code, result, location, errorMsg, exception == null ? "" : exception.getMessage());
    }
}
