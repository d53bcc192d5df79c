/*
 * Keeps raw bytes with an encoding code, and text decoded as UTF-8 whatever that code is; if
 * decoding fails, text is empty.
 */
package app.core;

import java.io.UnsupportedEncodingException;

public class EncodedText {
    public int encoding;
    public byte[] data;
    public String text;

    public EncodedText(int encoding, byte[] data) {
        this.encoding = encoding;
        this.data = data;
        try {
            this.text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashLogger.log(e);
            this.text = "";
        }
    }
}
