/*
 * Mutable holder pairing a short status code with a string result. Both are set in the constructor
 * and can be replaced through setters.
 */
package app.core;

public class StatusResult {
    /**
     * Declared as short, so passing an int variable requires an explicit cast.
     */
    private short statusCode;
    private String result;

    public StatusResult(short statusCode, String result) {
        this.statusCode = statusCode;
        this.result = result;
    }

    public String getResult() {
        return this.result;
    }

    public short getStatusCode() {
        return this.statusCode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
}
