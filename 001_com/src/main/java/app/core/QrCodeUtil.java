/*
 * Encodes a string as a QR code with ZXing and saves it as a JPEG at quality 100. The matrix is
 * cropped to the enclosing rectangle of its set modules and painted pixel by pixel in the code and
 * background colors. A logo can then be drawn over the centre at a fifth of the code's width. The
 * shorter overload fixes error correction at H, the highest ZXing level. Any failure is logged and
 * reported as false.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.tools.LOG;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {
    /**
     * 通用二维码生成
     */
    public static boolean createQrCode(String dataStr, int width, int height, int bgColorID,
                                       int codeColor, Bitmap logoPic, String saveFullPath,
                                       ErrorCorrectionLevel level) {
        // Null or empty content returns false before anything is encoded.
        if (dataStr == null || "".equals(dataStr)) {
            return false;
        }

        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // 内容所使用字符转码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 容错等级
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            // 边框宽度
            hints.put(EncodeHintType.MARGIN, 0);

            // 实例化QRCodeWriter类
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // 生成矩阵
            BitMatrix bitMatrix = qrCodeWriter.encode(dataStr,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // 因为图片外有大片空白，取二维码真实区域
            int[] rec = bitMatrix.getEnclosingRectangle();
            // rec holds left, top, width, height; the crop takes exactly that size, so
            // width 210 gives 210.
            int resWidth = rec[2];
            int resHeight = rec[3];
            // Each set module is shifted by (rec[0], rec[1]) so the crop starts at the origin. For
            // example, with rec = {5, 5, 200, 200}, source point (5,5) lands at (0,0) and the
            // result is 200 by 200.
            BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
            resMatrix.clear();
            for (int i = 0; i < resWidth; i++) {
                for (int j = 0; j < resHeight; j++) {
                    if (bitMatrix.get(i + rec[0], j + rec[1])) {
                        resMatrix.set(i, j);
                    }
                }
            }

            // Zero, which as ARGB is fully transparent black, is treated as unset and replaced
            // with opaque black. bgColorID gets no default and is written as an ARGB pixel
            // unchanged.
            if (codeColor == 0) {
                codeColor = 0xff000000;
            }

            // Row-major layout: x 3, y 2 in a 200-wide image is index 2 * 200 + 3 = 403.
            int[] pixels = new int[resWidth * resHeight];
            for (int y = 0; y < resHeight; y++) {
                for (int x = 0; x < resWidth; x++) {
                    if (resMatrix.get(x, y)) {
                        // 填第几行 ＋ 列数 ＝ 第几个点
                        pixels[y * resWidth + x] = codeColor;
                    } else {
                        pixels[y * resWidth + x] = bgColorID;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(resWidth, resHeight, Bitmap.Config.ARGB_8888);
            // The stride equals resWidth because the pixel array has no row padding.
            bitmap.setPixels(pixels, 0, resWidth, 0, 0, resWidth, resHeight);
            // 混入logo图片，生成图片。
            if (logoPic != null) {
                bitmap = mergeLogo(bitmap, logoPic); // 带二维码的图片
            }
            // Null here means mergeLogo gave up on an empty code bitmap or a drawing error.
            if (bitmap == null) {
                return false;
            }
            // Closing in finally releases the file even when compress throws. Errors from opening
            // or closing reach the outer catch and give false.
            FileOutputStream out = new FileOutputStream(saveFullPath);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * 通用二维码生成
     */
    public static boolean createQrCode(String dataStr, int width, int height, int bgColorID,
                                       int codeColor, Bitmap logoPic, String saveFullPath) {
        return createQrCode(dataStr, width, height, bgColorID, codeColor, logoPic, saveFullPath, ErrorCorrectionLevel.H);
    }

    /**
     * 混入logo图片，生成图片。
     * 传入原始二维码bitmap和需要合并的logo bitmap。
     */
    private static Bitmap mergeLogo(Bitmap qrBitmap, Bitmap logoBitmap) {
        // Returns the code unchanged when there is no logo or the logo has zero size. Returns null
        // when the code bitmap is missing or zero-sized, or when drawing throws. Otherwise it
        // draws onto a new bitmap and leaves qrBitmap untouched.
        Bitmap imageBitmap = null;
        if (qrBitmap == null) {
            return null;
        }
        // 如果logo为空直接返回生成的二维码
        if (logoBitmap == null) {
            return qrBitmap;
        }
        // 二维码图片
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();
        // logo图片
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        if (qrWidth == 0 || qrHeight == 0) {
            return null;
        }

        // 判断logo图片宽度不为0
        if (logoWidth == 0 || logoHeight == 0) {
            return qrBitmap;
        }

        // logo缩放系数
        float scaleFactor = qrWidth * 1.0f / 5 / logoWidth;

        // 新的用于绘制的Bitmap
        imageBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(imageBitmap);
            // 先把原始二维码颜入场
            canvas.drawBitmap(qrBitmap, 0, 0, null);
            // 然后把图片放入，默认是从点（0，0）开始画。
            canvas.scale(scaleFactor, scaleFactor, qrWidth / 2, qrHeight / 2);
            // The logo is drawn at natural size, centred in unscaled coordinates, and the canvas
            // scale about the code's centre shrinks it in place. For example, a 200-wide code with
            // a 100-wide logo gives a factor of 0.4: the logo is drawn at x 50 to 150 and ends up
            // at x 80 to 120, 40 wide. Height uses the same factor, so the aspect ratio is kept.
            canvas.drawBitmap(logoBitmap, (qrWidth - logoWidth) / 2,
                    (qrHeight - logoHeight) / 2, null);
        } catch (Exception e) {
            LOG.e(e);
            imageBitmap = null;
        }
        return imageBitmap;
    }
}
