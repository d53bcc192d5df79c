/*
 * Holds the per-connection state of an HTTP exchange over a socket: request and response headers,
 * parsed params, the body input stream, the output stream and a channel reader, all injected
 * through setters after construction. The constructor creates a RequestParser bound to this
 * instance. The header helpers read the request headers, so setRequestHeaders must run before
 * getContentType, getCharacterEncoding or getContentLength. closeStreams releases the body, the
 * output and the socket in that order.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HttpConnection implements Availability {

    private com.torbedor.iReader.wifi.ChannelReader channelReader;

    private RequestHeaders requestHeaders;

    private RequestHeaders responseHeaders;

    private OutputStream outputStream;

    private RequestParams requestParams;

    private com.torbedor.iReader.wifi.http.RequestParser requestParser;

    private Socket socket;

    private InputStream bodyStream;

    public HttpConnection() {
        requestParser = new com.torbedor.iReader.wifi.http.RequestParser(this);
    }

    @Override
    public boolean isAvailable() {
        return isSocketClosed();
    }

    public boolean isSocketClosed() {
        // True when no socket is set, or it is unconnected, closed, or shut down in either
        // direction.
        return socket == null || !socket.isConnected() || socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown();
    }

    /**
     * A single try covers all three closes, so an IOException from an earlier close skips the
     * later ones and is only printed.
     */
    public void closeStreams() {
        try {
            if (bodyStream != null)
                bodyStream.close();
            if (outputStream != null)
                outputStream.close();
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getContentType() {
        return getRequestHeaders().getHeader("Content-Type");
    }

    public InputStream getBodyStream() {
        return bodyStream;
    }

    public com.torbedor.iReader.wifi.ChannelReader getChannelReader() {
        return channelReader;
    }

    public String getCharacterEncoding() {
        String contentType = getContentType();
        if (contentType == null)
            return null;
        // Scans the ';'-separated Content-Type parameters case-insensitively for charset=. For
        // text/html; charset="UTF-8" the quotes are stripped and UTF-8 is returned. No
        // Content-Type or no charset parameter gives null.
        for (String part : contentType.split(";")) {
            String param = part.trim();
            if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                String charset = param.substring(8).trim();
                // The length check keeps a lone quote character from counting as both the opening
                // and the closing quote.
                if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\""))
                    charset = charset.substring(1, charset.length() - 1);
                return charset;
            }
        }
        return null;
    }

    public int getContentLength() {
        try{
            // A missing, non-numeric or out-of-int-range Content-Length, or unset headers, yields
            // 0.
            return Integer.parseInt(getRequestHeaders().getHeader("Content-Length"));
        }catch (Exception e){
            return 0;
        }

    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public RequestHeaders getRequestHeaders() {
        return requestHeaders;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    public RequestHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public Socket getUnderlySocket() {
        return socket;
    }

    public com.torbedor.iReader.wifi.http.RequestParser getRequestParser() {
        return requestParser;
    }

    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    public void setChannelReader(com.torbedor.iReader.wifi.ChannelReader channelReader) {
        this.channelReader = channelReader;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setRequestHeaders(RequestHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }

    public void setResponseHeaders(RequestHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public void setUnderlySocket(Socket socket) {
        this.socket = socket;
    }
}
