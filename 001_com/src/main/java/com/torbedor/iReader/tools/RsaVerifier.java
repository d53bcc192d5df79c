package com.torbedor.iReader.tools;

/** The name some callers use for RsaUtil. */
public class RsaVerifier extends RsaUtil {
}
