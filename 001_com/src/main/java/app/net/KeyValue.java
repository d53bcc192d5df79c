package app.net;

/**
 * 键值对接口
 * 适用于Http 请求的 Query 参数
 */
public interface KeyValue {
	/**
	 * Query parameter name; one KeyValue holds one name with its value.
	 */
	String getKey();
	String getValue();
}
