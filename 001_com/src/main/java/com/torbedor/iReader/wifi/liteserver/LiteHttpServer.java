/*
 * Runs a small blocking HTTP server that passes each request to registered RequestHandler
 * instances. start sets the running flag and launches acceptLoop on a named thread; acceptLoop
 * binds the configured port and hands each accepted socket to a cached thread pool running
 * handleClient. handleClient reads the request line and headers, wraps the socket in an
 * HttpConnection and calls every handler whose canHandle accepts the URI. The clientSockets list,
 * guarded by its own lock, lets stop close open connections before it closes the server socket and
 * shuts the pool down.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.ChannelReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.core.ConnectionConfig;
import app.core.HttpConnection;
import app.core.RequestHeaders;

public class LiteHttpServer {
    private ConnectionConfig config;
    private List<RequestHandler> handlers;
    private ArrayList<Socket> clientSockets;
    /**
     * Checked by acceptLoop before each accept; stop clears it so the loop ends once accept
     * returns or fails.
     */
    private boolean running;
    private ServerSocket serverSocket;
    /**
     * Cached pool: one thread per concurrent connection, reused when idle.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    public LiteHttpServer(ConnectionConfig config1) {
        this.config = config1;
        this.handlers = new ArrayList();
        this.clientSockets = new ArrayList();
    }

    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }

    public void addHandler(RequestHandler handler) {
        this.handlers.add(handler);
    }

    public void clearHandlers() {
        this.handlers.clear();
    }

    public void start() {
        this.running = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                LiteHttpServer.this.acceptLoop();
            }
        });
        thread.setName("thread.ireadersendbook.serverlite");
        thread.start();
    }

    /**
     * Does nothing unless start was called. Closing the server socket makes a blocked accept
     * throw, which ends acceptLoop; serverSocket may still be null if acceptLoop has not created
     * it yet.
     */
    public void stop() throws Exception {
        if (!this.running) {
            return;
        }

        this.running = false;
        this.closeClientSockets();
        if (this.serverSocket == null) {
            this.executor.shutdown();
            return;
        }

        if (!this.serverSocket.isClosed()) {
            this.serverSocket.close();
        }
        this.serverSocket = null;
        this.executor.shutdown();
    }

    private void handleClient(Socket socket) {
        HttpConnection connection = new HttpConnection();
        try {
            InputStream inputStream = socket.getInputStream();
            ChannelReader channelReader = new ChannelReader(inputStream);

            List<String> infoList = new ArrayList<String>();
            StringBuilder stringBuilder = null;
            boolean headEnd = false;
            // Reads the request line and headers one character at a time until an empty CRLF line;
            // the channel reader is then stored on the connection so handlers such as the upload
            // handler keep reading from it.
            while (true) {
                int character = channelReader.read();
                if (character == -1) {
                    break;
                }

                int[] buff = new int[1];
                buff[0] = character;
                // Turns the character value into a one-code-point string.
                String buffStr = new String(buff, 0, 1);
                if (stringBuilder == null) {
                    stringBuilder = new StringBuilder();
                }
                stringBuilder.append(buffStr);

                if (character == '\n') {
                    // A line ends only on CRLF; a bare LF stays part of the line.
                    if (stringBuilder.length() >= 2) {
                        String end = stringBuilder.substring(stringBuilder.length() - 2);
                        if (end.equals("\r\n")) {
                            String tempString = stringBuilder.toString();
                            stringBuilder = null;

                            tempString = tempString.substring(0, tempString.length() - 2);
                            if (!TextUtils.isEmpty(tempString)) {
                                infoList.add(tempString);
                            } else {
                                headEnd = true;
                            }
                        }
                    }
                }

                if (headEnd) {
                    break;
                }
            }

            // A connection closed before any header line gets no response; the finally block still
            // closes it.
            if (infoList.size() == 0) {
                return;
            }

            RequestHeaders headers = new RequestHeaders();
            connection.setUnderlySocket(socket);
            connection.setOutputStream(socket.getOutputStream());
            connection.setBodyStream(socket.getInputStream());
            connection.setChannelReader(channelReader);
            connection.setRequestHeaders(headers);

            // The URI is the second space-separated token of the request line, e.g. "GET
            // /js/app.js HTTP/1.1" gives "/js/app.js".
            String uri = infoList.get(0).split(" ")[1];
            for (int i = 1; i < infoList.size(); i++) {
                // Splits at the first colon only, so values that contain colons, such as a Host
                // value with a port, stay whole; e.g. "Content-Length: 512" gives key
                // Content-Length and value 512.
                String[] keyValue = infoList.get(i).split(":", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = infoList.get(i).substring(key.length() + 1).trim();
                    headers.addHeader(key, value);
                }
            }

            // Every matching handler runs, in registration order, not just the first.
            for (RequestHandler handler : handlers) {
                if (handler.canHandle(uri)) {
                    handler.handle(uri, connection);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // send error
            String serverInfo = "HTTP/1.1 500 error\r\n";
            serverInfo += "Server: listserver 1.0\r\n";
            serverInfo += "Connection:close\r\n";
            serverInfo += "Accept-Ranges:none\r\n";
            serverInfo += "Content-Type:application/json\r\n";

            String jsonString = "";
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("code", 2);
                jObject.put("msg", "Unknown error");
                jsonString = jObject.toString();
            } catch (Exception e2) {
                LOG.e(e2);
            }

            serverInfo += "Content-Length:" + jsonString.getBytes().length + "\r\n";
            serverInfo += "\r\n";
            String content = serverInfo + jsonString;
            OutputStream os = connection.getOutputStream();
            try {
                if (os == null) {
                    os = socket.getOutputStream();
                }
                os.write(content.getBytes());
                os.flush();
            } catch (IOException e1) {
                LOG.e(e1);
            }

            try {
                socket.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }

            return;
        } finally {
            // Waits 5 seconds before closing, giving the client time to read the response; this
            // also runs after the error path's own close.
            try {
                Thread.sleep(5000);
                socket.close();
            } catch (IOException e) {
                LOG.e(e);
            } catch (InterruptedException e) {
                LOG.e(e);
            }
            // Removes the socket so stop no longer tries to close it.
            synchronized (clientSockets) {
                clientSockets.remove(socket);
            }
        }
    }

    private void closeClientSockets() {
        synchronized (clientSockets) {
            for (int i = 0; i < clientSockets.size(); i++) {
                Socket clientSocket = clientSockets.get(i);
                try {
                    if (!clientSocket.isClosed()) {
                        clientSocket.close();
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    public void acceptLoop() {
        try {
            InetSocketAddress address = new InetSocketAddress(config.getPort());
            serverSocket = new ServerSocket();
            serverSocket.bind(address);
            while (running) {
                final Socket client = serverSocket.accept();
                synchronized (clientSockets) {
                    clientSockets.add(client);
                }
                // The configured read timeout makes reads from a stalled client fail instead of
                // blocking a pool thread indefinitely.
                client.setSoTimeout(config.getReadTimeOut());
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        handleClient(client);
                    };
                });
            }
            // Reached only after running turns false and another accept has returned.
            ServerSocket current = serverSocket;
            if (current != null) {
                current.close();
            }
        } catch (Exception se) {
            se.printStackTrace();
        }
    }
}
