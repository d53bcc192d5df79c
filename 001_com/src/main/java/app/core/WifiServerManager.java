/*
 * Runs the Wi-Fi transfer services as a singleton: an HTTP server on port 10123 with four request
 * handlers, and a socket server on the next port, 10124. startServer builds new server objects on
 * each call and keeps only the latest pair in the fields; stopServer stops whatever those fields
 * hold and logs any exception.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.liteserver.ApiHandler;
import com.torbedor.iReader.wifi.liteserver.AssetHandler;
import com.torbedor.iReader.wifi.liteserver.BookUploadHandler;
import com.torbedor.iReader.wifi.liteserver.LiteHttpServer;
import com.torbedor.iReader.wifi.liteserver.StatusHandler;
import com.torbedor.iReader.wifi.socket.SocketServer;

public class WifiServerManager {
    public final static int SERVER_PORT = 10123; //HTTP Server 端口
    /**
     * Derived from the HTTP port, so changing SERVER_PORT moves both servers.
     */
    public final static int SOCKET_PORT = SERVER_PORT + 1; //Socket Server 端口

    private SocketServer socketServer;
    private LiteHttpServer httpServer;

    private WifiServerManager() {
    }

    private static WifiServerManager instance;

    public static WifiServerManager getInstance() {
        if (instance == null) {
            synchronized (WifiServerManager.class) {
                if (instance == null) {
                    instance = new WifiServerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 停止HttpService和SocketService
     */
    public void stopServer() {
        try {
            if (httpServer != null) {
                // Handlers are removed before stopping. If stopping the HTTP server throws, the
                // socket server is not stopped, because both calls share one try block.
                httpServer.clearHandlers();
                httpServer.stop();
            }

            if (socketServer != null) {
                socketServer.stop();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 启动HttpServer和SocketServer
     */
    public void startServer() {
        //启动HttpServer服务
        ConnectionConfig serverConfig = new ConnectionConfig();
        serverConfig.setPort(SERVER_PORT);
        // A new server replaces the field without stopping any earlier instance, so call
        // stopServer before starting again.
        httpServer = new LiteHttpServer(serverConfig);
        httpServer.addHandler(new BookUploadHandler());
        httpServer.addHandler(new AssetHandler());
        httpServer.addHandler(new ApiHandler());
        httpServer.addHandler(new StatusHandler());
        httpServer.start();

        //启动SocketServer服务
        socketServer = new SocketServer(SOCKET_PORT);
        socketServer.start();


    }

}
