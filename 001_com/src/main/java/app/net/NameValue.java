package app.net;

/**
 * 名值对接口
 * 适用于Http 请求的 Header 列表
 */
public interface NameValue {

    /**
     * Header name; getHeaders(String) returns an array, so one name can match several entries.
     */
    String getName();

    String getValue();
}
