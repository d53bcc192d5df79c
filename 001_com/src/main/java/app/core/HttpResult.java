/*
 * Holds an HTTP status code and the response body as raw bytes and as UTF-8 text.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

public class HttpResult {
    public HttpResult(int httpCode, byte[] data) {
        this.code = httpCode;
        this.data = data;
        try {
            // data must be non-null; the catch covers only a charset lookup failure, which leaves
            // text empty.
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            text = "";
        }
    }


    // 返回http code
    public int code;

    // response data 原始数据
    public byte[] data;

    // response data utf-8 字符数据
    public String text;
}
