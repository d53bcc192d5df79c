/*
 * Carries an authorization result across processes: user id, token string, expiry and an error
 * number, all written to and read from a Parcel. isValid checks only that uid and token are
 * non-empty; expiry and error number do not affect it. The ERR_CODE_ constants are negative codes,
 * and errorno stays 0 until it is set.
 */
package com.torbedor.iReader.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AuthToken implements Parcelable {

    // 网络 IO 错误
    public static final int ERR_CODE_NET_IO = -1;
    // 用户取消了登录
    public static final int ERR_CODE_USER_CANCEL = -10;
    // 没有账户
    public static final int ERR_CODE_NO_ACCOUNT = -11;
    // 登录验证失败
    public static final int ERR_CODE_LOGIN_FAIL = -12;
    // 应用客户端安全校验失败
    public static final int ERR_CODE_AIDL_SECURITY = -102;
    // 应用客户端跨进程调用失败
    public static final int ERR_CODE_AIDL_FAIL = -103;
    // 非法的应用
    public static final int ERR_CODE_APP_INVAILD = -104;
    // 未获取到应用客户端的安装包名
    public static final int ERR_CODE_NO_PACKAGE = -100;
    // 应用客户端安装包过旧
    public static final int ERR_CODE_PACKAGE_OLD = -101;
    // 其他未知错误
    public static final int ERR_CODE_UNKNOW = -500;

    private String uid;
    private String token;
    /**
     * Measured in seconds, as AccountService uses it. It is saved as now plus expire × 1000 ms and
     * loaded back as the seconds remaining.
     */
    private long expire;
    private int errorno;

    public AuthToken() {
    }

    public int getErrorNo() {
        return errorno;
    }

    public long getExpire() {
        return expire;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Must read the fields in the order writeToParcel writes them: uid, token, expire, errorno.
     * Changing only one side shifts every later field.
     */
    public void readFromParcel(Parcel source) {
        uid = source.readString();
        token = source.readString();
        expire = source.readLong();
        errorno = source.readInt();
    }

    /**
     * AccountService relies on this both to decide what it returns and to decide whether it caches
     * a token.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(token);
    }

    public void setErrorNo(int errorno) {
        this.errorno = errorno;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(token);
        dest.writeLong(expire);
        dest.writeInt(errorno);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    /**
     * Used by CREATOR.createFromParcel and reads in the same order as readFromParcel.
     */
    public AuthToken(Parcel in) {
        uid = in.readString();
        token = in.readString();
        expire = in.readLong();
        errorno = in.readInt();
    }

    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }

        public AuthToken createFromParcel(Parcel in) {
            return new AuthToken(in);
        }
    };

}
