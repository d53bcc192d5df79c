package app.core;

import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.app.URL;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sorts what a scan or a shared link holds: a book's ISBN, a QR code, a page of the app's own servers,
 * another web link, or the Wi-Fi book-transfer page a computer serves on the local network.
 */
public class QrResultParser {

    /** Book barcodes (ISBN) are EAN-13. */
    public static boolean isIsbnFormat(BarcodeFormat format) {
        return format == BarcodeFormat.EAN_13;
    }

    public static boolean isQrFormat(BarcodeFormat format) {
        return format == BarcodeFormat.QR_CODE;
    }

    /** A page of the app's own servers, opened inside the app. */
    public static boolean isInternalUrl(String url) {
        return isLink(url) && URL.isIreaderHost(url);
    }

    public static boolean isSupportedUrl(String url) {
        return isInternalUrl(url);
    }

    public static boolean isLink(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String lower = text.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** An http address on a private (LAN) IPv4 host, as the Wi-Fi transfer page has. */
    public static boolean isWifiTransferUrl(String url) {
        if (!isLink(url)) {
            return false;
        }
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) {
            return false;
        }
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        int[] ip = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                ip[i] = Integer.parseInt(parts[i]);
                if (ip[i] < 0 || ip[i] > 255) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return ip[0] == 10 || (ip[0] == 172 && ip[1] >= 16 && ip[1] <= 31) || (ip[0] == 192 && ip[1] == 168);
    }

    /** The Data of a "QRDownload" answer: the book it names; empty when it names none. */
    public static ArrayList<QrDownloadBook> parseDownloadBooks(JSONObject data) {
        ArrayList<QrDownloadBook> books = new ArrayList<QrDownloadBook>();
        QrDownloadBook book = QrDownloadBook.parse(data);
        if (book != null) {
            books.add(book);
        }
        return books;
    }

    /** The Data of a "QRLink" answer: the address and where it opens ("inside" the app, else the browser). */
    public static StorageLocation parseLink(JSONObject data) {
        if (data == null) {
            return null;
        }
        StorageLocation location = new StorageLocation();
        location.type = data.optString("type");
        location.url = data.optString("url");
        return location;
    }

    /** The Data of a "QRError" answer: the message to show. */
    public static TextCount parseError(JSONObject data) {
        if (data == null || TextUtils.isEmpty(data.optString("msg"))) {
            return null;
        }
        TextCount error = new TextCount();
        error.message = data.optString("msg");
        return error;
    }
}
