package app.core;

/**
 * 连接配置类
 *
 * <p>保存连接的各项参数，包括端口、超时时间和最大并行连接数等。
 */
public class ConnectionConfig {
    // === 连接参数配置字段 ===
    /**
     * 最大并行连接数
     */
    private int maxParallelConnectionsNum;


    /**
     * 连接端口号
     */
    private int port;

    /**
     * 读取超时时间，默认 15000
     */
    private int readTimeout = 15000;

    /**
     * 写入超时时间
     */
    private int writeTimeout;

    /**
     * 默认构造函数
     */
    public ConnectionConfig() {

    }

    /**
     * 获取最大并行连接数
     *
     * @return 最大并行连接数
     */
    public int getMaxParallelConnectionsNum() {
        return maxParallelConnectionsNum;
    }

    /**
     * 获取连接端口号
     *
     * @return 端口号
     */
    public int getPort() {
        // Port stays 0 until setPort is called.
        return port;
    }

    /**
     * 获取读取超时时间
     *
     * @return 读取超时时间
     */
    public int getReadTimeOut() {
        return readTimeout;
    }

    /**
     * 获取写入超时时间
     *
     * @return 写入超时时间
     */
    public int getWriteTimeOut() {
        // writeTimeout starts at 0, while readTimeout starts at 15000.
        return writeTimeout;
    }

    /**
     * 设置最大并行连接数
     *
     * @param maxParallelConnectionsNum 最大并行连接数
     */
    public void setMaxParallelConnectionsNum(int maxParallelConnectionsNum) {
        // Values are stored as given with no range check, so 0 or negative numbers pass through
        // unchanged.
        this.maxParallelConnectionsNum = maxParallelConnectionsNum;
    }

    /**
     * 设置连接端口号
     *
     * @param port 端口号
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 设置读取超时时间
     *
     * @param readTimeout 读取超时时间
     */
    public void setReadTimeOut(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * 设置写入超时时间
     *
     * @param writeTimeout 写入超时时间
     */
    public void setWriteTimeOut(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }
}
