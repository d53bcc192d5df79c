package app.net;

/**
 * 字节读取器接口
 */
public interface ByteReader {

    /**
     * 从字节源中读取数据到目标数组
     *
     * @param target 存储读取数据的目标字节数组
     * @return 读取结果
     */
    int read(byte[] target);

    /**
     * 检查字节流是否已关闭
     */
    boolean isClosed();
}
