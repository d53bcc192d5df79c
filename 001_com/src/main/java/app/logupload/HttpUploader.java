/*
 * Sends a topic-tagged byte payload to a server with an OkHttp POST and returns either the status
 * code (post) or the response text (postForBody). buildRequestBody builds each request body. It
 * joins the params map, the optional extraParams string, the topic and an MD5 of the payload into
 * one key=value&... string. buildBody then frames that string and the payload with 4-byte length
 * prefixes. The params map and extraParams are instance state shared by every send on the same
 * object, so they must be set before calling post or postForBody.
 */
package app.logupload;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.core.UrlSchemeUpgrader;
import com.torbedor.iReader.networkDiagnose.errorUpload.NetworkErrorUploader;
import app.core.StringUtil;

/**
 * <p>向服务器发送HTTP请求，并上传文件
 */
public class HttpUploader {

    /**
     * 请求体中主题的参数名
     */
    public static final String TOPIC_PARAM = "topic";
    /**
     * 请求体中消息MD5的参数名
     */
    public static final String MD5_PARAM = "messageMD5";
    /**
     * Raw text placed after the params map and before the topic. It is not checked for '=' or '&',
     * so it must already be in key=value&key=value form.
     */
    public String extraParams = null;
    /**
     * 上传时请求体中附带的参数
     */
    public ArrayMap<String, String> params = new ArrayMap<>();
    /**
     * HTTP请求超时时间
     */
    public static final int READ_TIMEOUT = 20 * 1000;
    /**
     * HTTP连接超时时间
     */
    public static final int CONNECT_TIMEOUT = 5 * 1000;
    /**
     * Used both as the Content-Type header and as the media type of the request body.
     */
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Lays the body out as [4-byte length of params][params bytes][4-byte length of
     * messages][messages]. For example, params "a=1" and a 2-byte payload give 4+3+4+2 = 13 bytes.
     * getBytes() uses the platform default charset, so the prefix counts encoded bytes, not
     * characters.
     */
    private byte[] buildBody(String params, byte[] messages) throws IOException {
        byte[] ps = params.getBytes();
        ByteArrayOutputStream outS = new ByteArrayOutputStream();
        outS.write(intToBytes(ps.length));
        outS.write(ps);
        outS.write(intToBytes(messages.length));
        outS.write(messages);
        return outS.toByteArray();
    }

    /**
     * Masking with 0xFF makes a negative byte give two hex digits instead of a sign-extended int.
     * For example, (byte) 0x0A gives "a", which is padded to "0a" when minLen is 2.
     */
    private String byteToHex(byte b, int minLen) {
        String hex = Integer.toHexString(b & 0xFF);

        if (hex.length() < minLen) {
            for (int i = 0; i < (minLen - hex.length()); i++) {
                hex = "0" + hex;
            }
        }

        return hex;
    }

    private void clearParams() {
        params.clear();
    }

    /**
     * 生成传入数据的 MD5 值
     *
     * @param b 需要计算的数据
     * @throws IOException
     */
    private String md5(byte b[]) throws IOException {
        MessageDigest md;
        try {
            // A missing MD5 provider is rethrown as IOException, so callers handle a single
            // exception type.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Can't find algorithm of MD5!");
        }
        md.update(b);
        byte[] messageDigest = md.digest();
        StringBuffer md5Str = new StringBuffer();
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
        // string.
        for (byte digestByte : messageDigest) {
            md5Str.append(byteToHex(digestByte, 2));
        }
        return md5Str.toString();
    }

    /**
     * 生成11位随机字符串
     *
     * @return 生成的字符串
     */
    public static String randomString() {
        StringBuffer random = new StringBuffer();
        long temp = 0;
        // Builds 11 characters from the clock value plus i (1 to 11), with temp % 3 choosing the
        // kind of character. The output depends only on the clock, so two calls in the same
        // millisecond return the same string.
        for (int i = 1; i < 12; i++) {
            temp = System.currentTimeMillis() + i;
            if (temp % 3 == 0) {
                // The cast binds before %, so the result is an int and append(int) adds one
                // decimal digit, 0 to 8.
                random.append((char) temp % 9);
            } else if (temp % 3 == 1) {
                // 65 is 'A'. For example, temp % 26 == 2 appends 'C'; the lowercase branch below
                // does the same from 97, which is 'a'.
                random.append((char) (temp % 26 + 65));
            } else {
                random.append((char) (temp % 26 + 97));
            }
        }
        return random.toString();
    }

    /**
     * Keys come out in the map's iteration order, then extraParams, then topic, with messageMD5
     * last and no trailing '&'. For example, params {a=1}, extraParams "b=2" and topic "t" give
     * "a=1&b=2&topic=t&messageMD5=<32 hex chars>".
     */
    private byte[] buildRequestBody(String topic, byte[] messages) throws IOException {
        StringBuilder paramsStr = new StringBuilder();
        for (String key : params.keySet()) {
            paramsStr.append(key).append("=").append(params.get(key)).append("&");
        }
        if (!StringUtil.isBlank(extraParams)) {
            paramsStr.append(extraParams).append("&");
        }
        paramsStr.append(TOPIC_PARAM).append("=").append(topic).append("&")
                .append(MD5_PARAM).append("=").append(md5(messages));
        return buildBody(paramsStr.toString(), messages);
    }

    /**
     * Writes the int big-endian, most significant byte first; for example, 300 (0x12C) becomes 00
     * 00 01 2C.
     */
    public static byte[] intToBytes(int length) {
        byte[] bs = new byte[4];
        bs[0] = (byte) (length >>> 24);
        bs[1] = (byte) (length >>> 16);
        bs[2] = (byte) (length >>> 8);
        bs[3] = (byte) (length);
        return bs;
    }

    /**
     * 添加Post发送时附带的参数
     *
     * @param key   参数名，所有参数名称都支持
     * @param value 参数
     * @throws IOException 当参数中带有特定分隔符时，则报错
     */
    public void addParam(String key, String value) throws IOException {
        // Rejecting '=' and '&' keeps the key=value&... string splittable. A null key or value
        // throws NullPointerException from indexOf, and a repeated key replaces the earlier value.
        if (key.indexOf("=") >= 0 || key.indexOf("&") >= 0 || value.indexOf("=") >= 0 || value.indexOf("&") >= 0)
            throw new IOException("The parameter can not has '=' or '&'");
        params.put(key, value);
    }

    /**
     * 发送Post请求
     *
     * @param topic    消息的主题
     * @param url      服务器根地址
     * @param messages 消息的内容
     * @return 服务器的返回码
     * @throws Exception 解析消息的MD5过程中的异常
     */
    public int post(String topic, String url, byte[] messages) throws Exception {
        // Every Throwable, including one from buildRequestBody, is logged and turned into a return
        // value of 0, so nothing escapes despite the throws clause.
        try {
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(url);
            builder.addHeader("Content-Type", CONTENT_TYPE);
            builder.post(RequestBody.create(MediaType.parse(CONTENT_TYPE), buildRequestBody(topic, messages)));
            Response response = client.newCall(builder.build()).execute();
            int code = response.code();
            // Only the status code is needed, so the body is closed unread.
            response.body().close();
            return code;
        } catch (Throwable e) {
            LOG.e(e);
            // params is cleared only when a send fails. After a success it is kept and sent again
            // on the next call from this object.
            clearParams();
        }
        return 0;
    }

    /**
     * 发送Post请求
     *
     * @param topic    消息的主题
     * @param url      服务器根地址
     * @param messages 消息的内容
     * @return 服务器反馈信息
     * @throws Exception 解析消息的MD5过程中的异常
     */
    public String postForBody(String topic, String url, byte[] messages) throws Exception {
        // urlNew holds the raw url until the upgrade returns, so the error reports below always
        // have a URL to send.
        String urlNew = url;
        try {
            // Only this method passes the url through UrlSchemeUpgrader. post sends the url unchanged.
            urlNew = UrlSchemeUpgrader.upgradeToHttps(url);
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(urlNew);
            builder.addHeader("Content-Type", CONTENT_TYPE);

            builder.post(RequestBody.create(MediaType.parse(CONTENT_TYPE), buildRequestBody(topic, messages)));
            Response response = client.newCall(builder.build()).execute();
            int code = response.code();
            if (code == HttpURLConnection.HTTP_OK) {
                // string() reads the whole body into memory.
                return response.body().string();
            }
            response.body().close();
            // Only URLs containing the pflog path are reported, with the HTTP code of the non-200
            // reply.
            if (!StringUtil.isEmpty(urlNew) && urlNew.contains("log_agent/pflog?user_id=")) {
                NetworkErrorUploader.getInstance().reportNetError(urlNew, null, code);
            }
        } catch (IOException e) {
            LOG.e(e);
            // Transport failures are reported with code 0 and the exception. Exceptions other than
            // IOException are not caught here and propagate to the caller.
            if (!StringUtil.isEmpty(urlNew) && urlNew.contains("log_agent/pflog?user_id=")) {
                NetworkErrorUploader.getInstance().reportNetError(urlNew, e, 0);
            }
        }
        // null means either a non-200 reply or an I/O failure.
        return null;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }
}
