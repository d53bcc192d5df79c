package app.support;

/** The name some callers use for the QR bitmap maker in app.core.ImageDecoder. */
public class QrCodeUtils extends app.core.ImageDecoder {
}
