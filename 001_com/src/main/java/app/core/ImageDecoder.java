package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/** QR code images. */
public class ImageDecoder {

    /**
     * A QR code of text in codeColor on white, with logo in its middle when given; it is also
     * saved to savePath. Null when it can't be made.
     */
    public static Bitmap createQrBitmap(String text, int width, int height, int codeColor, Bitmap logo,
            String savePath) {
        if (QrCodeUtil.createQrCode(text, width, height, Color.WHITE, codeColor, logo, savePath)) {
            return BitmapFactory.decodeFile(savePath);
        }
        return null;
    }
}
