package app.net;

import app.response.FinishArgs;

import java.util.List;
import java.util.Map;

/**
 * 响应监听器容器类
 * 包含多个内部接口，用于处理不同类型的响应事件。
 */
public class ResponseListeners {

	/**
	 * 数据监听器接口
	 * 接收响应数据。
	 */
	public interface DataListener extends ResultListener {
		/**
		 * 当接收到数据时回调
		 *
		 * @param data    响应数据对象
		 * @param context 上下文对象
		 */
		void onData(ResponseModels.ResponseData data, Object context);
	}

	/**
	 * 头信息监听器接口
	 * 接收响应头信息。
	 */
	public interface HeaderListener extends ResultListener {
		/**
		 * 当接收到响应头时回调
		 *
		 * @param headers 响应头信息
		 * @param context 上下文对象
		 */
		void onHeaders(ResponseModels.ResultInfo headers, Object context);
	}

	/**
	 * 响应头监听器接口
	 * 允许在响应头接收阶段中处理并返回是否继续处理的决策。
	 */
	public interface ResponseHeaderListener extends ResultListener {
		/**
		 * 当接收到响应头时回调，返回是否继续处理响应体
		 *
		 * @param statusCode 响应状态码
		 * @param headers    响应头信息
		 * @param context    上下文对象
		 * @return 是否继续处理响应体
		 */
		boolean onResponseHeaders(int statusCode, Map<String, List<String>> headers, Object context);
	}

	/**
	 * 完成监听器接口
	 * 接收请求完成的通知。
	 */
	public interface FinishListener extends ResultListener {
		/**
		 * 当请求完成时回调
		 *
		 * @param info    完成信息对象
		 * @param context 上下文对象
		 */
		void onFinished(FinishArgs info, Object context);
	}
}
