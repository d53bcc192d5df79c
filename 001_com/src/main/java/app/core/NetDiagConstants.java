/*
 * Gathers network diagnostic constants in one class: error message strings, some with matching
 * integer codes, JSON key names interleaved with TYPE_CODE values, HTTP header names, and numbered
 * ALT_CODE values. Nothing here computes anything. Many integers repeat across groups, so a value
 * only means something within its own group. CACHED_TIMESTAMP is the one mutable static field.
 */
package app.core;

/**
 * 网络诊断常量
 */
public class NetDiagConstants{

    /**
     * response header error
     */
    public static final String RESPONSE_HEADER_ERROR_MSG = "response header error";

    /**
     * Pairs with RESPONSE_HEADER_ERROR_MSG; the paired message codes run 2 through 7, then jump to
     * 998 and 999.
     */
    public static final int RESPONSE_HEADER_ERROR_CODE = 2;

    /**
     * file write error
     */
    public static final String FILE_WRITE_ERROR_MSG = "file write error";

    /**
     * Pairs with FILE_WRITE_ERROR_MSG; 3 is also TYPE_CODE_03 and ALT_CODE_G, so a bare 3 is
     * ambiguous without its source.
     */
    public static final int FILE_WRITE_ERROR_CODE = 3;

    /**
     * wml error
     */
    public static final String WML_ERROR_MSG = "wml error";

    /**
     * Pairs with WML_ERROR_MSG.
     */
    public static final int WML_ERROR_CODE = 4;

    /**
     * chunked error
     */
    public static final String CHUNKED_ERROR_MSG = "chunked error";

    /**
     * Pairs with CHUNKED_ERROR_MSG, one step after WML_ERROR_CODE.
     */
    public static final int CHUNKED_ERROR_CODE = 5;

    /**
     * location max
     */
    public static final String LOCATION_MAX_MSG = "location max";

    public static final int LOCATION_MAX_CODE = 6;

    /**
     * gzip fail
     */
    public static final String GZIP_FAIL_MSG = "gzip fail";

    /**
     * Pairs with GZIP_FAIL_MSG and closes the consecutive 2 to 7 block.
     */
    public static final int GZIP_FAIL_CODE = 7;

    /**
     * dns fail
     */
    public static final String DNS_FAIL_MSG = "dns fail";

    /**
     * Pairs with DNS_FAIL_MSG; 998 lies well above the 2 to 7 block and above ERROR_CODE_LIMIT of
     * 699.
     */
    public static final int DNS_FAIL_CODE = 998;

    /**
     * net invalid
     */
    public static final String NET_INVALID_MSG = "net invalid";

    /**
     * Pairs with NET_INVALID_MSG and is the largest integer declared in this class.
     */
    public static final int NET_INVALID_CODE = 999;

    /**
     * TYPE_CODE values run 1 to 18 without gaps and alternate with key and header strings; nothing
     * in the code ties a type code to the string beside it.
     */
    public static final int TYPE_CODE_01 = 1;

    /**
     * The JSON keys are literal field names, so changing a value changes the key wherever the
     * constant is used.
     */
    public static final String JSON_KEY_TYPE = "type";

    public static final int TYPE_CODE_02 = 2;

    public static final String JSON_KEY_HOST = "host";

    public static final int TYPE_CODE_03 = 3;

    public static final String JSON_KEY_IP = "ip";

    public static final int TYPE_CODE_04 = 4;

    public static final String JSON_KEY_API = "api";

    public static final int TYPE_CODE_05 = 5;

    public static final String JSON_KEY_QUERY = "query";

    public static final int TYPE_CODE_06 = 6;

    public static final String JSON_KEY_ERROR_DETAIL = "error_detail";

    public static final int TYPE_CODE_07 = 7;

    public static final String JSON_KEY_ERROR_NAME = "error_name";

    public static final int TYPE_CODE_08 = 8;

    public static final String JSON_KEY_FIXED = "fixed";

    public static final int TYPE_CODE_09 = 9;

    public static final String JSON_KEY_MORE = "more";

    public static final int TYPE_CODE_10 = 10;

    public static final String JSON_KEY_CODE = "code";

    public static final int TYPE_CODE_11 = 11;

    /**
     * From here the keys use camel case, unlike the snake case error_detail and error_name above.
     */
    public static final String JSON_KEY_LOCAL_IP = "localIP";

    public static final int TYPE_CODE_12 = 12;

    public static final String JSON_KEY_LOCAL_DNS = "localDNS";

    public static final int TYPE_CODE_13 = 13;

    public static final String JSON_KEY_LOCAL_GATEWAY = "localGateway";

    public static final int TYPE_CODE_14 = 14;

    public static final String JSON_KEY_PING = "ping";

    public static final int TYPE_CODE_15 = 15;

    public static final String JSON_KEY_TRACEROUTE = "traceroute";

    public static final int TYPE_CODE_16 = 16;

    /**
     * Standard HTTP header names follow, interleaved with the last type codes.
     */
    public static final String HEADER_USER_AGENT = "User-Agent";

    public static final int TYPE_CODE_17 = 17;

    public static final String HEADER_ACCEPT = "Accept";

    public static final int TYPE_CODE_18 = 18;

    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * code1
     */
    public static final int ALT_CODE_A = 1;

    /**
     * With a limit of 699, codes 2 to 7 fall below it while DNS_FAIL_CODE 998 and NET_INVALID_CODE
     * 999 fall above, so comparing against it separates the two groups.
     */
    public static final int ERROR_CODE_LIMIT = 699;

    /**
     * Content-Type
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * code2
     */
    public static final int ALT_CODE_B = 2;

    /**
     * code 0
     */
    public static final int ALT_CODE_B0 = 0;

    /**
     * code 0
     */
    public static final int ALT_CODE_B1 = 0;

    /**
     * code-1
     */
    public static final int ALT_CODE_C = -1;

    /**
     * code 1
     */
    @Deprecated
    public static final int ALT_CODE_C0 = 1;

    /**
     * code 1
     */
    public static final int ALT_CODE_C1 = 1;

    /**
     * code 0
     */
    public static final int ALT_CODE_ZERO = 0;

    /**
     * code 0
     */
    public static final int ALT_CODE_D = 0;

    /**
     * code 3
     */
    @Deprecated
    public static final int ALT_CODE_D0 = 3;

    /**
     * code 2
     */
    public static final int ALT_CODE_D1 = 2;

    /**
     * code 1
     */
    public static final int ALT_CODE_E = 1;

    /**
     * code 4
     */
    public static final int ALT_CODE_E0 = 4;

    /**
     * code 3
     */
    public static final int ALT_CODE_E1 = 3;

    /**
     * code 2
     */
    public static final int ALT_CODE_F = 2;

    /**
     * code 5
     */
    public static final int ALT_CODE_F0 = 5;

    /**
     * code 3
     */
    public static final int ALT_CODE_G = 3;

    /**
     * code 6
     */
    public static final int ALT_CODE_G0 = 6;

    /**
     * code 4
     */
    public static final int ALT_CODE_H = 4;

    /**
     * code 7
     */
    public static final int ALT_CODE_H0 = 7;

    /**
     * code 5
     */
    public static final int ALT_CODE_I = 5;

    /**
     * code 8
     */
    public static final int ALT_CODE_I0 = 8;

    /**
     * code 6
     */
    public static final int ALT_CODE_J = 6;

    /**
     * code 9
     */
    public static final int ALT_CODE_J0 = 9;

    public static final String TEST_IP_1 = "10.0.0.200";

    /**
     * code 7
     */
    public static final int ALT_CODE_K = 7;

    /**
     * code 10
     */
    public static final int ALT_CODE_K0 = 10;

    /**
     * code 8
     */
    public static final int ALT_CODE_L = 8;

    /**
     * code 11
     */
    public static final int ALT_CODE_L0 = 11;

    /**
     * code 9
     */
    public static final int ALT_CODE_M = 9;

    /**
     * code 12
     */
    public static final int ALT_CODE_M0 = 12;

    /**
     * code 10
     */
    public static final int ALT_CODE_N = 10;

    /**
     * code 13
     */
    public static final int ALT_CODE_N0 = 13;

    /**
     * code 11
     */
    public static final int ALT_CODE_O = 11;

    /**
     * These HTTP_ header names interleave with further error messages that have no paired integer
     * code in this class.
     */
    public static final String HTTP_DATE = "Date";

    /**
     * url error
     */
    public static final String URL_ERROR_MSG = "url error";

    /**
     * HTTP_CONTENT_TYPE below holds the same string as HEADER_CONTENT_TYPE, so equals treats the
     * two as interchangeable.
     */
    public static final String HTTP_SERVER = "Server";

    /**
     * requst header error
     */
    public static final String REQUEST_HEADER_ERROR_MSG = "requst header error";

    /**
     * Content-Type
     */
    public static final String HTTP_CONTENT_TYPE = "Content-Type";

    /**
     * connect timeout
     */
    public static final String CONNECT_TIMEOUT_MSG = "connect timeout";

    /**
     * Last-Modified
     */
    public static final String HTTP_LAST_MODIFIED = "Last-Modified";

    /**
     * recv timeout
     */
    public static final String RECV_TIMEOUT_MSG = "recv timeout";

    /**
     * Etag
     */
    public static final String HTTP_ETAG = "Etag";

    /**
     * status parse error
     */
    public static final String STATUS_PARSE_ERROR_MSG = "status parse error";

    /**
     * Content-Length
     */
    public static final String HTTP_CONTENT_LENGTH = "Content-Length";

    /**
     * status 304 error
     */
    public static final String STATUS_304_ERROR_MSG = "status 304 error";

    /**
     * Content-Range
     */
    public static final String HTTP_CONTENT_RANGE = "Content-Range";

    /**
     * status 4xx error
     */
    public static final String STATUS_4XX_ERROR_MSG = "status 4xx error";

    /**
     * Expires
     */
    public static final String HTTP_EXPIRES = "Expires";

    /**
     * status 5xx error
     */
    public static final String STATUS_5XX_ERROR_MSG = "status 5xx error";

    /**
     * Content-Encoding
     */
    public static final String HTTP_CONTENT_ENCODING = "Content-Encoding";

    /**
     * status unknow error
     */
    public static final String STATUS_UNKNOWN_ERROR_MSG = "status unknow error";

    /**
     * Cache-Control
     */
    public static final String HTTP_CACHE_CONTROL = "Cache-Control";

    /**
     * status 481 error
     */
    public static final String STATUS_481_ERROR_MSG = "status 481 error";

    /**
     * The only non-final field: static, shared process-wide and 0 until assigned; as a plain long
     * it gives no cross-thread visibility guarantee without outside synchronization.
     */
    public static long CACHED_TIMESTAMP = 0;

    /**
     * recv body error
     */
    public static final String RECV_BODY_ERROR_MSG = "recv body error";

    /**
     * Value 1, shared with TYPE_CODE_01, ALT_CODE_A, ALT_CODE_C1 and ALT_CODE_E.
     */
    public static final int ENABLED_FLAG = 1;

    /**
     * Second fixed test address; final, unlike CACHED_TIMESTAMP.
     */
    public static final String TEST_IP_2 = "10.0.0.172";

}
