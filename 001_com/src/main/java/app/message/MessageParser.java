/*
 * Turns the JSON replies of message requests into ApiResponse objects. Both methods read "code"
 * with -1 as the fallback and throw JSONCodeException unless it is 0, so a caller only receives a
 * response whose code is 0. Malformed text throws JSONException from the JSONObject constructor.
 */
package app.message;

import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

    public static ApiResponse<MessageResult> parseList(String jsonStr) throws JSONException, JSONCodeException {
        ApiResponse<MessageResult> resp = new ApiResponse<MessageResult>();
        JSONObject jsonObj = new JSONObject(jsonStr);
        resp.code = jsonObj.optInt("code", -1);
        MessageResult result = new MessageResult();
        // Example: {"code":3,"msg":"busy"} throws with the message "code:3 msg:busy". msg is only
        // read on this path, so a returned response keeps msg as the empty string.
        if (resp.code != 0) {
            resp.msg = jsonObj.optString("msg");
            throw new JSONCodeException(resp.code, "code:" + resp.code + " msg:" + resp.msg);
        }
        // A successful reply is expected to hold body.list and body.page. The opt calls return
        // null when these are absent, and the dereference that follows then throws.
        JSONObject body = jsonObj.optJSONObject("body");
        JSONArray list = body.optJSONArray("list");
        List<MessageItem> itemList = new ArrayList<MessageItem>();
        // Items keep the order of the JSON array, and an empty array yields an empty list rather
        // than null.
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.optJSONObject(i);
            MessageItem item = new MessageItem();
            item.setId(obj.optInt("id"));
            item.setTitle(obj.optString("title"));
            item.setContent(obj.optString("content"));
            item.setIcon(obj.optString("icon"));
            item.setUrl(obj.optString("url"));
            item.setSource(obj.optString("source"));
            item.setIsRead(obj.optInt("is_read"));
            item.setPublishTime(obj.optString("publish_time"));
            item.type = obj.optString("type");

            //扩展字段属性
            JSONObject ext = obj.optJSONObject("ext");
            if (ext != null) {
                item.setDesc(ext.optString("desc"));
                item.setBannerUrl(ext.optString("banner_url"));
            }
            itemList.add(item);
        }
        result.setList(itemList);
        // has_next, end_id, page_size and total_record each default to 0 when absent.
        JSONObject page = body.optJSONObject("page");
        PageInfo info = new PageInfo();
        info.setHasNext(page.optInt("has_next"));
        info.setEndId(page.optInt("end_id"));
        info.setPageSize(page.optInt("page_size"));
        info.setTotalRecord(page.optInt("total_record"));
        result.setPage(info);
        resp.data = result;
        return resp;
    }

    public static ApiResponse<Object> parseResult(String jsonStr) throws JSONException, JSONCodeException {
        ApiResponse<Object> resp = new ApiResponse<Object>();
        JSONObject jsonObj = new JSONObject(jsonStr);
        // Unlike parseList, msg is read before the check, and the exception message is msg alone.
        // On success the response carries msg, but data stays null.
        resp.code = jsonObj.optInt("code", -1);
        resp.msg = jsonObj.optString("msg");
        if (resp.code != 0) {
            throw new JSONCodeException(resp.code, resp.msg);
        }
        return resp;
    }
}
