/*
 * Receives a JSON array of file names the sender is about to transfer and rebroadcasts it on the
 * main thread as ACTION_WIFI_RECEIVE_FILELIST, together with the sender's address. The reply is
 * success whenever reading and parsing do not throw.
 */
package com.torbedor.iReader.wifi.action;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.ApiResult;
import app.core.HttpConnection;

/**
 * 上传待传送的文件列表
 */
public class UploadSendList extends AbsAction {
	public static final String TAG = "UploadSendList";
	
    @Override
    public ApiResult handle(String httpConnection, HttpConnection httpCon) throws Exception {
    	long ctime = System.currentTimeMillis();
    	// Reads exactly Content-Length bytes; readFully throws EOFException if the stream ends
    	// early.
    	byte[] body = new byte[httpCon.getContentLength()];
    	new DataInputStream(httpCon.getBodyStream()).readFully(body);
    	String jsonText = new String(body, "UTF-8");
    	LOG.I(TAG, "read " + (System.currentTimeMillis() - ctime));
        
        List<String> fileList = JSON.parseArray(jsonText, String.class);

        // The parsed List is cast to ArrayList because putStringArrayListExtra requires one.
        broadcastFileList(httpCon.getUnderlySocket().getInetAddress().toString(), (ArrayList<String>)fileList);
        ApiResult result = new ApiResult();
    	result.code = successCode;
    	result.message = successMessage;
        return result;
    }
    
    /**
     * Posted to the main-looper Handler, so the broadcast runs on the main thread rather than on
     * the request thread.
     */
    private void broadcastFileList(final String device, final ArrayList<String> list) {
    	handler.post(new Runnable() {
    		
			@Override
			public void run() {
		        Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILELIST");
		        intent.putExtra("device", device);
		        intent.putStringArrayListExtra("list", list);
		        ActionManager.sendBroadcast(intent);
			}
		});
    }
    
}
