package app.core;

import android.annotation.SuppressLint;

/**
 * Process-wide holder of the latest error. report overwrites all four fields together, so readers
 * only ever see the last report.
 */
public class ErrorInfo {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    private int code;
    private String message = new String("");
    private String className = new String("");
    private String methodName = new String("");
    private static ErrorInfo instance = null;

    /**
     * Starts as STATUS_OK with empty strings until the first report.
     */
    private ErrorInfo() {
        this.code = STATUS_OK;
    }

    /**
     * Created on the first call and shared after that.
     */
    public static ErrorInfo getInstance() {
        if (instance == null) {
            instance = new ErrorInfo();
        }
        return instance;
    }

    public String getClassName() {
        return this.className;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public String getMethodName() {
        return this.methodName;
    }
    /**
     * 设置错误消息
     */
    public void report(int code, String className, String methodName, String message) {
        this.code = code;
        this.message = message;
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Example: "Code:1, ClassName:A, MethodName:b, message:c".
        return String.format("Code:%d, ClassName:%s, MethodName:%s, message:%s",
                Integer.valueOf(this.code), this.className, this.methodName, this.message);
    }
}
