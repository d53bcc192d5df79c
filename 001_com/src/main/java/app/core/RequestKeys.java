package app.core;

/**
 * 键名常量
 */
public final class RequestKeys {

	/**
	 * 网络连接类型的key
	 */
	public static final String networkTypeKey = "networkType";

	/**
	 * 消息大小的key
	 */
	public static final String messageSizeKey = "messageSize";

	/**
	 * 上传地址的key
	 */
	public static final String uploadUrlKey = "uploadUrl";

	/**
	 * 文本数据的key
	 */
	public static final String txtDataKey = "txtData";
}
