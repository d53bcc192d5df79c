package app.core;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {


    boolean isOpen();

    /**
     * Declares IOException, so callers must handle stream failures as well as a false result.
     */
    boolean write(OutputStream out, String dataType, int version, int channel) throws IOException;

    boolean finish();

}
