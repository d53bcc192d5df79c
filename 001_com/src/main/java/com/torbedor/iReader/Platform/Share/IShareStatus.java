package com.torbedor.iReader.Platform.Share;

/**
 * 分享状态
 * 
 *
 */
public interface IShareStatus {

	/**
	 * These are the status codes passed to onShareStatus. Values skip 4 and 9, so compare against
	 * the constants, not ranges.
	 */
	int STATUS_OK = 0;
	int STATUS_REPEAT = 1;
	int STATUS_ERROR = 2;
	int STATUS_FILE_MAX = 5; /*包含文件过大*/
	int STATUS_WX_VER=6; 
	int STATUS_CHOOSETYPE = 7;
	int STATUS_EDIT = 8;
	int STATUS_AP_VER = 10;
	int STATUS_UNINSTALL = 11;
	
	int STATUS_AUTHOR = 3;  /* 授权失败*/
	int STATUS_NET_ERR = 12; /*网络不给力*/

	/**
	 * 分享状态监听接口
	 * 
	 * @param mr 
	 *            分享内容
	 * @param status
	 *             分享状态（分享成功与否）
	 * @param channelName
	 *             分享成功或失败后获得的信息
	 */
	void onShareStatus(MessageReq mr, int status, String channelName);
}
