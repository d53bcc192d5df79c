package com.torbedor.iReader.wifi.liteserver;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookFileFilter;
import app.core.HttpConnection;

public class StatusHandler implements RequestHandler {

    @Override
    public boolean canHandle(String url) {
        return url.contains("?action=getBooksList");
    }

    @Override
    public void handle(String filePath, HttpConnection connection) throws Exception {
        File file = new File(PATH.getBookDir());
        String[] files = file.list();
        List<String> fileTmps = new ArrayList<String>();
        String[] fileTypes = BookFileFilter.EXTENDED_BOOK_EXTENSIONS;
        for (int i = 0; i < files.length; i++) {
            LOG.E("devTest", "fileTmps[i]:" + files[i]);
            File fileTmp = new File(PATH.getBookDir() + files[i]);
            if (!fileTmp.isFile()) {
                continue;
            }

            if (fileTmp.isHidden()) {
                continue;
            }

            String extTmp = "";
            boolean isBook = false;
            extTmp = FILE.getExt(files[i]);

            LOG.E("devTest", "fileType:" + files[i]);
            for (int j = 0; j < fileTypes.length; j++) {
                if (extTmp.equalsIgnoreCase(fileTypes[j])) {
                    isBook = true;
                    break;
                }
            }
            if (isBook) {
                fileTmps.add(files[i]);
            }
        }

        byte[] booksArry = null;
        if (fileTmps.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int k = 0; k < fileTmps.size(); k++) {
                JSONObject jsonObject = new JSONObject();
                String bookName = fileTmps.get(k);
                LOG.E("devTest", "bookname:" + bookName);
                try {
                    jsonObject.put("name", bookName);
                    jsonObject.put("size", FILE.getSize(PATH.getBookDir() + fileTmps.get(k)));
                } catch (JSONException e) {
                    LOG.e(e);
                }
                jsonArray.put(jsonObject);
            }

            LOG.E("devTest", "booklist json:" + jsonArray.toString());
            try {
                booksArry = jsonArray.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e1) {
                LOG.e(e1);
            }
        }

        PrintStream ps = new PrintStream(connection.getOutputStream());
        ps.print("HTTP/1.1 200 OK" + "\r\n");
        ps.print("Accept-Ranges:none" + "\r\n");
        ps.print("Connection:close" + "\r\n");
        ps.print("Content-Length:" + ((booksArry == null) ? 0 : booksArry.length) + "\r\n");
        ps.print("Content-Type:application/json" + "\r\n");
        ps.print("Server:liteserver" + "\r\n");
        ps.print("\r\n");

        if (booksArry != null) {
            try {
                ps.write(booksArry);
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }
}
