/*
 * Lists the kinds of login and maps integer ids onto them.
 */
package com.torbedor.iReader.account;

public enum LoginType {
    Unkonw, Phone, TorbedorId, Forget, AuthCode, ThirdPlatformWeixin, ThirdPlatformQQ, ThirdPlatformWeibo,
    ChangePwd, BundPhone, NeedBindPhone, NeedVerify;

    /**
     * Ids 0 to 11 map to the constants in declaration order, so fromId(9) gives BundPhone, the
     * tenth constant. Any other id, negative or above 11, falls back to Unkonw, the same as id 0.
     */
    public static LoginType fromId(int code) {
        switch (code) {
            case 0:
                return Unkonw;
            case 1:
                return Phone;
            case 2:
                return TorbedorId;
            case 3:
                return Forget;
            case 4:
                return AuthCode;
            case 5:
                return ThirdPlatformWeixin;
            case 6:
                return ThirdPlatformQQ;
            case 7:
                return ThirdPlatformWeibo;
            case 8:
                return ChangePwd;
            case 9:
                return BundPhone;
            case 10:
                return NeedBindPhone;
            case 11:
                return NeedVerify;
            default:
                return Unkonw;

        }
    }
}
