package com.torbedor.iReader.wifi.liteserver;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.action.AbsAction;

import java.io.PrintStream;

import app.core.HttpConnection;

public class ApiHandler implements RequestHandler {
    public static final String ACTION_PACKAGE = "com.torbedor.iReader.wifi.action";
    public static final String ACTION_PARAM = "doAction";

    @Override
    public boolean canHandle(String url) {
        return !TextUtils.isEmpty(url) && url.contains(ACTION_PARAM + "=");
    }

    @Override
    public void handle(String url, HttpConnection connection) throws Exception {
        try {
            Uri uri = Uri.parse(url);
            String param = uri.getQueryParameter(ACTION_PARAM);
            String className = ACTION_PACKAGE + "." + param;

            @SuppressWarnings("unchecked")
            Class<AbsAction> cls = (Class<AbsAction>) Class.forName(className);
            AbsAction action = cls.newInstance();

            Object obj = action.handle(url, connection);
            String serverLine = JSON.toJSONString(obj);
            byte[] buff = serverLine.getBytes();
            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print("HTTP/1.1 200 OK" + "\r\n");
            ps.print("Accept-Ranges:none" + "\r\n");
            ps.print("Connection:close" + "\r\n");
            ps.print("Content-Length:" + buff.length + "\r\n");
            ps.print("Content-Type:text/json" + "\r\n");
            ps.print("Server:liteserver" + "\r\n");
            ps.print("\r\n");
            ps.write(buff);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
