/*
 * Shared constants: integer codes for status, type, level, priority and flags, string keys for
 * device and request fields, action name strings for schedule, download and log events, and one
 * public key string. The class holds no logic.
 */
package app.core;

public class AdConstants {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 1;
    /**
     * Not final, so other code can reassign this array or change its elements at run time. It
     * holds the two status codes in the order OK, then FAILED.
     */
    public static int[] STATUS_CODES = {STATUS_OK, STATUS_FAILED};
    /**
     * This array is also mutable. Its two values are kept exactly as given.
     */
    public static int[] RETRY_CODES = new int[]{6, 29};
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SECOND = 1;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int MAX_PRIORITY = 99;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    public static final String OS = "OS";
    public static final String IMEI = "IMEI";
    public static final String MAC = "MAC";
    public static final String MAC_SECONDARY = "MAC1";
    public static final String ANDROID_ID = "ANDROIDID";
    public static final String IP = "IP";
    public static final String UA = "UA";
    public static final String TS = "TS";
    public static final String USER = "usr";
    public static final String MAX_RETRY = "max_retry";
    public static final String AD_TAG = "k12_ad";
    public static final String VERSION_CODE = "6";
    /**
     * Mutable array whose only element is VERSION_CODE, the string "6".
     */
    public static String[] DEFAULT_VERSIONS = {VERSION_CODE};
    public static final String SCHEDULE_NAME = "schedule";
    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    /**
     * Each of the five action strings is distinct, so code that receives one can tell which event
     * it names.
     */
    public static final String SCHEDULE_UPDATE_ACTION = "com.example.read.educom.example.ad.schedule.update";
    public static final String SCHEDULE_UPDATED_ACTION = "com.example.read.educom.example.ad.schedule.updated";
    public static final String DOWNLOAD_RESOURCE_ACTION = "com.example.read.educom.example.ad.download.resource";
    public static final String UPDATE_AD_SCHEDULE_ACTION = "com.example.read.educom.example.ad.update.adschedule";
    public static final String REPORT_LOG_ACTION = "com.example.read.educom.example.ad.report.log";
    public static final String KEY_URL = "url";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDYJ09v9yLwHgnRg5rPAa5286v8uh5LTi5IP4bM0WVboiARmeU62fULcluNs+vRw0MaNKakTuSBWEWtCJIwDRtuIsyoVe72rolpDucWVnB6SpLnJDFEbrsGddfCUDTA6D0Q3O3C6g6PMdD4CguZGk5IGWcMYwT4lBhCuJltuZMMTwIDAQAB";
}
