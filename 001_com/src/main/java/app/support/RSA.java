package app.support;

/** The name some callers use for com.torbedor.iReader.tools.RsaUtil. */
public class RSA extends com.torbedor.iReader.tools.RsaUtil {
}
