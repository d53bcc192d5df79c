package com.torbedor.iReader.tools;

/** The name some callers use for AESUtil. */
public class AesUtil extends AESUtil {
}
