package app.net;

import android.os.Handler;

import app.response.ResponseHolder;

import java.util.concurrent.Future;

/**
 * 网络请求执行器接口
 * 定义执行HTTP/HTTPS请求的标准方法，支持多种执行方式。
 */
public interface RequestExecutor {

	/**
	 * 执行HTTP请求
	 *
	 * @param request HTTP请求对象
	 * @param ident   客户端标识对象
	 * @return 返回响应结果
	 */
	NetHttpResponse execute(HttpRequest request, Object ident);

	/**
	 * 异步执行HTTP请求
	 *
	 * @param request  HTTP请求对象
	 * @param ident    客户端标识对象
	 * @param callback 回调处理器
	 * @param listener 结果监听器
	 * @return 返回Future对象
	 */
	Future<NetHttpResponse> executeAsync(HttpRequest request, Object ident, Handler callback, ResultListener listener);

	/**
	 * 执行请求并获取结果包装对象
	 *
	 * @param request HTTP请求对象
	 * @param ident   客户端标识对象
	 * @return 返回响应持有者对象
	 */
	ResponseHolder executeForResult(HttpRequest request, Object ident);
}
