package app.core;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends the messages of one Wi-Fi transfer connection, each framed as
 * &lt;SOAP-BEGIN&gt;message&lt;/SOAP-END&gt;, in the order given; run it on its own thread.
 */
public class ResponseWriter implements Runnable {
    private static final String BEGIN = "<SOAP-BEGIN>";
    private static final String END = "</SOAP-END>";

    private final Socket socket;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    private volatile boolean closed;

    public ResponseWriter(Socket socket) {
        this.socket = socket;
    }

    public void send(String msg) {
        if (!closed && msg != null) {
            queue.offer(msg);
        }
    }

    /** Stops after what was sent before is written, and closes the connection. */
    public void close() {
        closed = true;
    }

    @Override
    public void run() {
        try {
            OutputStream out = socket.getOutputStream();
            while (!closed || !queue.isEmpty()) {
                String msg = queue.poll(200, TimeUnit.MILLISECONDS);
                if (msg != null) {
                    out.write((BEGIN + msg + END).getBytes("UTF-8"));
                    out.flush();
                }
            }
        } catch (IOException e) {
            LOG.e(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }
}
