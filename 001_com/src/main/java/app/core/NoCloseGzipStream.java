/*
 * GZIP output stream whose finish and close do nothing, so code handed the stream cannot end it.
 * The owner ends it through finishGzip and closeGzip, which call the real implementations.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class NoCloseGzipStream extends GZIPOutputStream {
    public NoCloseGzipStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    public void finish() {
    }

    @Override
    public void close() {
    }

    public void finishGzip() throws IOException {
        super.finish();
    }

    public void closeGzip() throws IOException {
        super.close();
    }
}
