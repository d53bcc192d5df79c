package app.net;

import app.stats.RequestStats;

/**
 * 响应模型容器类
 * 包含多个内部接口，定义响应数据和响应信息的模型。
 */
public class ResponseModels {

	/**
	 * 响应数据接口
	 * ResponseData表示响应的数据部分。
	 */
	public interface ResponseData {
		/**
		 * 获取响应数据对应的URL
		 *
		 * @return 数据URL字符串
		 */
		String getUrl();

		/**
		 * 获取HTTP状态码
		 *
		 * @return 状态码
		 */
		int getStatusCode();

		/**
		 * 获取响应数据的实际内容
		 *
		 * @return 数据字节数组
		 */
		byte[] getData();

		/**
		 * 获取数据的大小
		 *
		 * @return 数据大小（字节数）
		 */
		int getSize();

		/**
		 * 获取返回码（具体含义取决于业务）
		 *
		 * @return 返回码
		 */
		int getRetCode();
	}

	/**
	 * 结果信息接口
	 * ResultInfo表示响应的头数据部分。
	 */
	public interface ResultInfo {
		/**
		 * 获取请求的URL
		 *
		 * @return URL字符串
		 */
		String getUrl();

		/**
		 * 获取请求的统计信息
		 *
		 * @return RequestStats对象
		 */
		RequestStats getMeta();

		/**
		 * 获取返回码
		 *
		 * @return 返回码
		 */
		int getRetCode();
	}

}
