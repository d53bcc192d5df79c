/*
 * Listens on a port and, for each accepted socket, runs a SoapSocketHandler reader and a
 * ResponseWriter on a shared pool of ten threads. Writers are kept in a map keyed by remote
 * address, so send can pass one message to every connected client. start launches the accept loop.
 * stop sends SERVER_EXIT, which sets the shutdown flag and, half a second later on the handler's
 * thread, closes all writers, the server socket and the pool.
 */
package com.torbedor.iReader.wifi.socket;

import android.os.Handler;

import com.torbedor.iReader.tools.LOG;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ResponseWriter;
import app.core.SoapDispatcher;
import app.core.SoapSocketHandler;

public class SocketServer implements SoapDispatcher {
    private int port;
    private volatile ServerSocket serverSocket;
    private ConcurrentHashMap<String, ResponseWriter> clients;
    private ExecutorService executor;
    private Handler handler;
    private volatile boolean shutdown;

    public SocketServer(int port) {
        this.port = port;
        clients = new ConcurrentHashMap<>();
        executor = Executors.newFixedThreadPool(10);
        // new Handler() binds to the calling thread's Looper, so the server must be constructed on
        // a thread that has one; the delayed close in send runs on that thread.
        handler = new Handler();
    }

    private class AcceptTask implements Runnable {
        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(port);
                // The flag is checked only between accepts; a loop blocked in accept ends when
                // serverSocket is closed, which makes accept throw and lands in the catch below.
                while (!shutdown) {
                    Socket socket = serverSocket.accept();
                    ResponseWriter writer = new ResponseWriter(socket);
                    SoapSocketHandler reader = new SoapSocketHandler(socket, writer, SocketServer.this);
                    executor.submit(reader);
                    executor.submit(writer);
                    // A second connection from the same address replaces the earlier writer in the
                    // map. The earlier one is closed when it is replaced.
                    ResponseWriter previous = clients.put(socket.getInetAddress().toString(), writer);
                    if (previous != null) {
                        previous.close();
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public void start() {
        executor.submit(new AcceptTask());
    }

    public void stop() {
        send(SoapMessageHandler.SERVER_EXIT);
    }

    @Override
    public void send(String msg) {
        Iterator<ResponseWriter> it = clients.values().iterator();
        while (it.hasNext()) {
            it.next().send(msg);
        }
        if (SoapMessageHandler.SERVER_EXIT.equals(msg)) {
            release();

            // Closing waits 500 ms after the loop above, so every writer has already been handed
            // SERVER_EXIT before it is closed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<ResponseWriter> it = clients.values().iterator();
                        while (it.hasNext()) {
                            it.next().close();
                        }

                        clients.clear();
                        serverSocket.close();
                        executor.shutdown();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void release() {
        shutdown = true;
        executor.shutdown();
    }
}
