/*
 * Integer result codes: 0 means OK, -1 failure and -2 cancel, plus four lettered positive codes.
 */
package app.core;

public class ResultCode {

    public static final int CODE_OK = 0;
    public static final int CODE_CANCEL = -2;

    public static final int CODE_FAILURE = -1;
    public static final int CODE_A = 30054;
    public static final int CODE_B = 30055;
    public static final int CODE_C = 30001;
    public static final int CODE_D = 26003;
}
