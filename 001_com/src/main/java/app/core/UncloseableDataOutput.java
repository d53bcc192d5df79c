/*
 * DataOutputStream whose close() does nothing, so code that closes it leaves the underlying stream
 * open; closeReally performs the inherited flush-and-close.
 */
package app.core;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UncloseableDataOutput extends DataOutputStream {
    public UncloseableDataOutput(OutputStream out) {
        super(out);
    }

    /**
     * 不关闭底层输出流
     */
    @Override
    public void close() {
        // do nothing
    }

    /**
     * 真正关闭输出流
     * @throws IOException
     */
    public void closeReally() throws IOException {
        super.close();
    }
}
