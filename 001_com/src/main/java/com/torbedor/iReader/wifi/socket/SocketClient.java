/*
 * Connects to one host and port on a background task, then runs a ResponseWriter for outgoing text
 * and a SoapSocketHandler that reads from the same socket and is given this object as its
 * dispatcher. All three tasks share one fixed pool of ten threads. connect must come first,
 * because send does nothing until the connect task has set writer.
 */
package com.torbedor.iReader.wifi.socket;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ResponseWriter;
import app.core.SoapDispatcher;
import app.core.SoapSocketHandler;

public class SocketClient implements SoapDispatcher {
    private String host;
    private int port;
    private ResponseWriter writer;
    private SoapSocketHandler reader;
    private ExecutorService executor;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
        executor = Executors.newFixedThreadPool(10);
    }

    private class ConnectTask implements Runnable {
        @Override
        public void run() {
            Socket socket = null;
            try {
                socket = new Socket(host, port);
            } catch (IOException e) {
                LOG.e(e);
                // If the socket cannot be opened, writer stays null, so later send and disconnect
                // calls do nothing.
                return;
            }
            writer = new ResponseWriter(socket);
            reader = new SoapSocketHandler(socket, writer, SocketClient.this);
            executor.submit(writer);
            executor.submit(reader);
            writer.send("enter");
        }
    }

    public void connect() {
        executor.submit(new ConnectTask());
        // The greeting is sent by ConnectTask once writer has been assigned.
    }

    public void disconnect() {
        send(SoapMessageHandler.CLIENT_EXIT);
    }

    @Override
    public void send(String msg) {
        if (writer != null) {
            writer.send(msg);

            // CLIENT_EXIT shuts down the pool only after the message has been handed to the
            // writer; shutdown refuses new tasks but lets the running reader and writer continue.
            if (SoapMessageHandler.CLIENT_EXIT.equals(msg)) {
                release();
            }
        }
    }

    @Override
    public void release() {
        executor.shutdown();
    }
}
