package app.core;

/**
 * 计数标签类
 *
 * <p>用于存储文本标签及其计数信息。
 */
public class CountedLabel {
    /**
     * 标签文本
     */
    public String label;
    
    /**
     * 计数
     */
    public int count;

    /** An HTTP error answer (HttpChannel event 11): its status code and body. */
    public int statusCode;
    public String body;
}
