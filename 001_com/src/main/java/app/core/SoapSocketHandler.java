/*
 * Reads text from one socket and accumulates it until the buffer holds both the begin and end
 * markers, then hands the whole text to SoapMessageHandler with the dispatcher and responder. The
 * loop stops on a handled message, end of stream, or a buffer over 16384 chars. The socket is
 * closed in every case, including after an error.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.socket.SoapMessageHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.CharBuffer;

public class SoapSocketHandler implements Runnable {

    private Socket socket = null;
    private SoapDispatcher dispatcher;
    private StringBuilder received = new StringBuilder();
    private ResponseWriter responder;

    public SoapSocketHandler(Socket socket, ResponseWriter responder, SoapDispatcher dispatcher) {
        this.socket = socket;
        this.dispatcher = dispatcher;
        this.responder = responder;
    }

    public void run() {
        try {
            Reader reader = new InputStreamReader(socket.getInputStream());
            CharBuffer input = CharBuffer.allocate(8192);

            while (reader.read(input) != -1) {
                input.flip();
                received.append(input.toString());

                String text = received.toString();

                if (text.indexOf("<SOAP-BEGIN>") != -1 && text.indexOf("</SOAP-END>") != -1) {
                    if (SoapMessageHandler.handleSoapRequest(dispatcher, responder, text)) {
                        break;
                    } else {
                        // When the handler returns false, the buffered text is dropped and reading
                        // continues for the next message.
                        received.delete(0, received.length());
                    }
                } else if (text.indexOf("<SOAP-BEGIN>") != -1) {
                    // With only a begin marker present, text before it is discarded so the buffer
                    // starts at the marker.
                    received.delete(0, received.indexOf("<SOAP-BEGIN>"));
                }

                // Gives up once more than 16384 chars are buffered.
                if (received.length() > 16384) {
                    break;
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

}
