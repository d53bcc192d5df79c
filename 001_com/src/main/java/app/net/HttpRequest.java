package app.net;

import anet.channel.request.BodyEntry;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP请求接口
 * 定义了HTTP请求的标准方法，支持URL管理、请求参数设置、头部信息处理、读取超时配置等功能。
 */
public interface HttpRequest {

	/**
	 * 获取请求的字节读取器
	 *
	 * @return 返回字节读取器对象
	 */
	@Deprecated
	ByteReader getConfig();

	/**
	 * 获取请求的URI对象
	 *
	 * @return 返回URI对象
	 */
	@Deprecated
	URI getURI();

	/**
	 * 设置请求的URI
	 *
	 * @param uri 要设置的URI对象
	 */
	@Deprecated
	void setURI(URI uri);

	/**
	 * 设置请求的字节读取器
	 *
	 * @param reader 要设置的字节读取器
	 */
	@Deprecated
	void setByteSource(ByteReader reader);

	/**
	 * 获取请求的路径
	 *
	 * @return 返回路径字符串
	 */
	String getPath();

	/**
	 * 设置请求的路径
	 *
	 * @param path 要设置的路径
	 */
	void setPath(String path);

	/**
	 * 获取请求的参数列表
	 *
	 * @return 返回KeyValue对列表
	 */
	List<KeyValue> getParams();

	/**
	 * 设置单个请求参数
	 *
	 * @param key   参数键
	 * @param value 参数值
	 */
	void setParam(String key, String value);

	/**
	 * 设置请求参数列表
	 *
	 * @param params 参数列表，每个元素是一个KeyValue对
	 */
	void setParams(List<KeyValue> params);

	/**
	 * 获取请求的Header值
	 *
	 * @param key Header键
	 * @return 返回Header值
	 */
	String getHeaderValue(String key);

	/**
	 * 获取指定名称的Header数组
	 *
	 * @param name Header键
	 * @return 返回指定名称的Header数组
	 */
	NameValue[] getHeaders(String name);

	/**
	 * 设置请求的Host名称
	 *
	 * @param host 要设置的Host名称
	 */
	void setHost(String host);

	/**
	 * 设置请求的Header列表
	 *
	 * @param headers Header列表，每个元素是一个NameValue对
	 */
	void setHeaders(List<NameValue> headers);

	/**
	 * 向请求中添加Header项
	 *
	 * @param nameValue NameValue对
	 */
	void addHeaderEntry(NameValue nameValue);

	/**
	 * 向请求中添加Header项
	 *
	 * @param key   Header键
	 * @param value Header值
	 */
	void addHeader(String key, String value);

	/**
	 * 从请求中移除指定的Header项
	 *
	 * @param nameValue 要移除的NameValue对
	 */
	void removeHeader(NameValue nameValue);

	/**
	 * 获取请求的Header列表
	 *
	 * @return 返回NameValue对列表
	 */
	List<NameValue> getHeaderList();

	/**
	 * 获取请求的字符集
	 *
	 * @return 返回字符集字符串
	 */
	String getCharset();

	/**
	 * 设置请求的字符集
	 *
	 * @param charset 要设置的字符集字符串
	 */
	void setCharset(String charset);

	/**
	 * 设置请求的HTTP请求体
	 *
	 * @param body 要设置的Body对象
	 */
	void setBody(BodyEntry body);

	/**
	 * 获取请求的HTTP方法（GET、POST等）
	 *
	 * @return 返回HTTP方法字符串
	 */
	String getMethod();

	/**
	 * 获取请求的HTTP请求体
	 *
	 * @return 返回BodyEntry对象
	 */
	BodyEntry getBody();

	/**
	 * 获取请求的URL对象
	 *
	 * @return 返回URL对象
	 */
	URL getUrl();

	/**
	 * 获取请求的额外键值对
	 *
	 * @return 返回额外数据的Map
	 */
	Map<String, String> getExtras();

	/**
	 * 设置请求是否启用SSL
	 *
	 * @param enabled 是否启用SSL
	 */
	void setSslEnabled(boolean enabled);

	/**
	 * 获取请求的重试次数
	 *
	 * @return 返回重试次数
	 */
	int getRetryCount();

	/**
	 * 设置请求的缓冲区大小
	 *
	 * @param size 要设置的缓冲区大小
	 */
	void setBufferSize(int size);

	/**
	 * 获取请求的标志位
	 *
	 * @return 返回标志位
	 */
	int getFlags();

	/**
	 * 设置请求是否进行重定向
	 *
	 * @param follow 是否进行重定向
	 */
	@Deprecated
	void setFollowRedirects(boolean follow);

	/**
	 * 设置请求的重试次数
	 *
	 * @param times 要设置的重试次数
	 */
	void setRetryTimes(int times);

	/**
	 * 获取请求的连接超时时间
	 *
	 * @return 返回连接超时时间（毫秒）
	 */
	int getConnectTimeout();

	/**
	 * 获取请求的读取超时时间
	 *
	 * @return 返回读取超时时间（毫秒）
	 */
	int getReadTimeout();

	/**
	 * 判断请求是否启用了重定向
	 *
	 * @return 是否启用重定向
	 */
	boolean isRedirect();

	/**
	 * 设置请求的重试次数
	 *
	 * @param times 要设置的重试次数
	 */
	void setRetries(int times);

	/**
	 * 设置请求的优先级
	 *
	 * @param priority 要设置的优先级
	 */
	void setPriority(int priority);

	/**
	 * 判断请求是否启用了HTTPS
	 *
	 * @return 是否启用HTTPS
	 */
	@Deprecated
	boolean isHttps();

	/**
	 * 判断请求是否启用了追踪
	 *
	 * @return 是否启用追踪
	 */
	@Deprecated
	boolean isTraced();

	/**
	 * 设置请求是否启用压缩
	 *
	 * @param enabled 是否启用压缩
	 */
	@Deprecated
	void setCompressed(boolean enabled);
}
