package app.core;

import org.json.JSONObject;

/**
 * One book of a "QRDownload" scan answer, read with the keys a download command carries (BookId,
 * FileName, Type, DownloadURL, bookCatalog with its bookType, type and data).
 */
public class QrDownloadBook {
    public JSONObject qrData;
    public int bookId;
    public String fileName;
    public String bookName;
    public String downloadUrl;
    public int kind;
    public int subKind;
    public int resourceType;
    public String resourceName;
    public int resourceId;
    public int resourceVersion;

    /** Null when the entry names no file. */
    public static QrDownloadBook parse(JSONObject json) {
        if (json == null || StringUtil.isEmpty(json.optString("FileName"))) {
            return null;
        }
        QrDownloadBook book = new QrDownloadBook();
        book.qrData = json;
        book.bookId = json.optInt("BookId");
        book.fileName = json.optString("FileName");
        book.bookName = book.fileName;
        book.downloadUrl = json.optString("DownloadURL");
        book.subKind = json.optInt("Type");
        JSONObject catalog = json.optJSONObject("bookCatalog");
        if (catalog != null) {
            book.kind = catalog.optInt("bookType");
            book.resourceType = catalog.optInt("type");
            JSONObject data = catalog.optJSONObject("data");
            if (data != null) {
                book.resourceName = data.optString("genreName");
                book.resourceId = data.optInt("genreId");
                book.resourceVersion = data.optInt("orderId");
            }
        }
        return book;
    }
}
