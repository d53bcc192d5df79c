package com.torbedor.iReader.wifi.socket;

import android.content.Intent;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.ActionManager;

import app.core.ResponseWriter;
import app.core.SoapDispatcher;

/**
 * Exit handshake. One side sends server_exit or client_exit, and the peer answers with the
 * matching ace_ acknowledgement. Receiving that acknowledgement closes the writer on the first
 * side.
 */
public class SoapMessageHandler {
    public static final String SERVER_EXIT = "server_exit";
    public static final String CLIENT_EXIT = "client_exit";
    public static final String AINIU_SERVER_EXIT = "ace_server_exit";
    public static final String AINIU_CLIENT_EXIT = "ace_client_exit";

    /** 根据退出消息类型发送本地广播 */
    public static void broadcastExit(final String msg) {
        final String action;
        switch (msg) {
            case SERVER_EXIT:
                action = "ACTION_WIFI_SERVER_EXIT";
                break;
            case CLIENT_EXIT:
                action = "ACTION_WIFI_CLIENT_EXIT";
                break;
            default:
                action = null;
                break;
        }
        // Only SERVER_EXIT and CLIENT_EXIT map to a broadcast action. The broadcast is posted to
        // the application's handler rather than sent on the calling thread.
        if (action != null) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ActionManager.sendBroadcast(new Intent(action));
                }
            });
        }
    }

    /** 剥离 SOAP 标签后判断是否为 ace 退出确认消息 */
    public static boolean isAceExit(String msg) {
        // Only the two framing tags are removed. Any other surrounding text or whitespace makes
        // the match fail, and a null msg throws.
        String pureMsg = msg.replace("<SOAP-BEGIN>",
                "").replace("</SOAP-END>", "");
        switch (pureMsg) {
            case AINIU_SERVER_EXIT:
            case AINIU_CLIENT_EXIT:
                return true;
            default:
                return false;
        }
    }

    /** 处理退出命令，返回 true 表示已处理 */
    public static boolean handleSoapRequest(SoapDispatcher d, ResponseWriter w, String msg) {
        // Returns false for anything that is not one of the four exit messages, so the caller
        // keeps handling ordinary content.
        String content = msg.replace("<SOAP-BEGIN>",
                "").replace("</SOAP-END>", "");
        switch (content) {
            case SoapMessageHandler.SERVER_EXIT:
                // The acknowledgement is handed to the writer before release() stops the
                // dispatcher's pool.
                w.send(SoapMessageHandler.AINIU_SERVER_EXIT);
                d.release();
                SoapMessageHandler.broadcastExit(content);
                return true;
            case SoapMessageHandler.CLIENT_EXIT:
                w.send(SoapMessageHandler.AINIU_CLIENT_EXIT);
                d.release();
                SoapMessageHandler.broadcastExit(content);
                return true;
            case SoapMessageHandler.AINIU_CLIENT_EXIT:
            case SoapMessageHandler.AINIU_SERVER_EXIT:
                // This side started the exit, so once the acknowledgement arrives it only closes
                // its writer and does not broadcast.
                w.close();
                d.release();
                return true;
            default:
                return false;
        }
    }
}
