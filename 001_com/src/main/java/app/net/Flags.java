package app.net;

/**
 * 标志位定义类
 */
public class Flags {

    /**
     * 读取标志位，值为1
     */
    public static final byte FLAG_READ = 1;
    
    /**
     * 写入标志位，值为2
     */
    public static final byte FLAG_WRITE = 2;
    
    /**
     * 执行标志位，值为4
     */
    public static final byte FLAG_EXECUTE = 4;
    
    /**
     * 删除标志位，值为8
     */
    public static final byte FLAG_DELETE = 8;
    
    /**
     * 标志位掩码，值为31
     */
    public static final byte FLAG_MASK = 31;
}
