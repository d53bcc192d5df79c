package app.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class implements a basic SocketListener
 */
public class SocketListener extends Thread {

    /**
     * Our ServerSocket
     */
    public ServerSocket mSvrSocket;
    /**
     * The port we are listening on
     */
    public int mPort;

    /**
     * Volatile so that a shutdown() call from another thread reaches the loop in run.
     */
    public volatile boolean isShutdown;

    public StreamWriter mServer;

    public SocketListener(StreamWriter server, ThreadGroup group, int port) throws IOException {
        super(group, "Listener:" + port);
        mServer = server;
        this.mPort = port;
        this.mSvrSocket = new ServerSocket(port);
        // accept() gives up after 600000 ms (10 minutes) and throws SocketTimeoutException, an
        // InterruptedIOException. The loop then checks isShutdown again.
        this.mSvrSocket.setSoTimeout(600000);
        if (!this.mSvrSocket.getReuseAddress()) {
            this.mSvrSocket.setReuseAddress(true);
        }
    }

    /**
     * Returns the port that we are listening on
     *
     * @return The port number
     */
    public final int getPort() {
        // Returns 0 when no socket exists.
        return mSvrSocket != null ? mSvrSocket.getLocalPort() : 0;
    }

    /** Listening, and not yet shut down. */
    public boolean isRunning() {
        return isAlive() && !isShutdown;
    }

    public final boolean isBound() {
        return mSvrSocket != null && mSvrSocket.isBound();
    }

    @Override
    public void run() {
        // While we are running, we continually listen for connections
        // and start new threads to handle them
        while (!isShutdown) {
            try {
                Socket socket = mSvrSocket.accept();
                synchronized (mServer) {
                    // A connection that arrives while the server is not open gets no handler.
                    if (mServer != null && mServer.isOpen()) { //the server is usable
                        new ClientHandler(mServer, socket).start();
                    } else {
                        socket.close();
                    }
                }
            } catch (InterruptedIOException e) {
                // Thrown every time the socket call times out
                // This is OK since we put the call in a while loop
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void shutdown() {
        isShutdown = true;
        this.interrupt();
        try {
            // Closing makes a blocked accept() throw. run catches it, sees isShutdown and leaves
            // the loop.
            mSvrSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void setStream(StreamWriter server) {
        this.mServer = server;
    }
}
