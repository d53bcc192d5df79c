package com.torbedor.iReader.wifi.http;

import java.io.OutputStream;

import app.core.CaseInsensitiveMultiMap;
import app.core.UploadFileInfo;

/**
 * 文件上传的回调接口，主要用于保存文件
 */
public interface UploadCallback {

	/**
	 * header
	 */
	public boolean onHeaders(CaseInsensitiveMultiMap materMap);
	
	/**
	 * 打开一个输出流
	 */
    public OutputStream openOutputStream(UploadFileInfo fileInfo) throws Exception;
    
    /**
     * 上传进度
     */
    public void onProgress(long rate, long total, int timeoutFlag);
	
}
