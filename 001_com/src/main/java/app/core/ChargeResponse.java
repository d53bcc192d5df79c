/*
 * Holds the fields of a charge reply, filled once by the constructor from a JSON string whose
 * payload sits under a top-level "Data" object. Fields from the "Charging", "DownloadInfo" and
 * "bookCatalog" sub-objects are set only when that sub-object exists. Absent ones keep Java
 * defaults (0, null, false), while isBatch starts as true.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class ChargeResponse {
    public String discountInfo;
    public int code;
    public String message; //message 可能为空哟
    public int feeType;
    public String bookName;
    public int chapterId;
    public int feeUnit;
    public String chapterName;
    public double price;
    public String orderUrl;
    public int bookType;
    public long bookId;
    public boolean isBatch = true;
    public int status;
    public String desc;
    public int screenMode;
    public String name;

    public ChargeResponse(String response){
        parse(response);
    }
    private void parse(String json) {
        // An empty or null string leaves every field at its initial value.
        if(TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getJSONObject throws when "Data" is missing; the catch below logs it and all fields
            // stay at their defaults.
            JSONObject data = jsonObject.getJSONObject("Data");
            code = data.optInt("Code", 0);
            message = data.optString("Message", "");
            JSONObject charging = data.optJSONObject("Charging");
            if(charging != null){
                feeType = charging.optInt("FeeType");
                discountInfo = charging.optString("DiscountInfo");
                // optDouble gives NaN when "Price" is absent, so a Charging object without a price
                // leaves price as NaN rather than 0.
                price = charging.optDouble("Price");
                orderUrl = charging.optString("OrderUrl");
            }
            JSONObject download = data.optJSONObject("DownloadInfo");
            if (download != null) {
                bookName = download.optString("BookName");
                chapterId = download.optInt("ChapterId");
                feeUnit = download.optInt("FeeUnit");
                chapterName = download.optString("ChapterName");
            }
            // A missing "IsBatch" keeps true, matching the field's initializer.
            isBatch = data.optBoolean("IsBatch", true);
            JSONObject bookCatalog = data.optJSONObject("bookCatalog");
            if (bookCatalog != null) {
                bookType = bookCatalog.optInt("bookType");
                bookId = bookCatalog.optLong("bookId");
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
