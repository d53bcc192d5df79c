package app.core;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {


    boolean isOpen();

    /**
     * Writes the whole response for url (path and query of the request) to out; rangeStart is
     * negative when the whole resource is asked for. Declares IOException, so callers must handle
     * stream failures as well as a false result.
     */
    boolean handleRequest(OutputStream out, String url, int rangeStart, int rangeEnd) throws IOException;

    /** Whether handleRequest serves byte ranges. */
    boolean supportsRange();

}
