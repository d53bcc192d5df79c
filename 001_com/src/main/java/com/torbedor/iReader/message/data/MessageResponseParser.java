/*
 * Converts JSON replies from the message API into ResponseEnvelope objects. Both methods read
 * "code" with a default of -1, accept only 0 and throw JSONCodeException otherwise, so a reply
 * with no code counts as a failure. parseResult keeps only code and msg. parseMessageList also
 * builds a MessagePage from body.list and body.page.
 */
package com.torbedor.iReader.message.data;

import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.message.MessageItem;
import app.core.MessagePage;
import app.message.PageInfo;
import app.core.ResponseEnvelope;

public class MessageResponseParser {

    public static ResponseEnvelope<Object> parseResult(String json) throws JSONException, JSONCodeException {
        // A raw ResponseEnvelope is created here, and its value is never set.
        ResponseEnvelope dataWrapper = new ResponseEnvelope<>();
        // Text that is not a valid JSON object throws JSONException here.
        JSONObject json_ = new JSONObject(json);
        // A reply such as {"msg":"x"} gets code -1 and is thrown as a JSONCodeException with
        // message "x".
        dataWrapper.code = json_.optInt("code", -1);
        dataWrapper.message = json_.optString("msg");
        if (dataWrapper.code != 0) {
            throw new JSONCodeException(dataWrapper.code, dataWrapper.message);
        }
        return dataWrapper;
    }

    public static ResponseEnvelope<MessagePage> parseMessageList(String json) throws JSONException, JSONCodeException {
        ResponseEnvelope<MessagePage> dataWrapper = new ResponseEnvelope();
        JSONObject json_ = new JSONObject(json);
        dataWrapper.code = json_.optInt("code", -1);
        MessagePage msgListWrapper = new MessagePage();

        if (dataWrapper.code == 0) {
            // opt calls return null when body, list or page is absent, so the next access throws
            // NullPointerException. The callers in this package catch Exception, so that lands in
            // their error path.
            JSONObject jsonObject = json_.optJSONObject("body");
            // 数据
            JSONArray msgArray = jsonObject.optJSONArray("list");
            List<MessageItem> msgItems = new ArrayList<MessageItem>();
            for (int i = 0; i < msgArray.length(); i++) {
                // An array element that is not an object gives null here, and the next line then
                // throws.
                JSONObject msg = msgArray.optJSONObject(i);
                MessageItem msgItemBean = new MessageItem();
                // Missing numeric fields such as id or is_read fall back to 0 through optInt.
                msgItemBean.setId(msg.optInt("id"));
                msgItemBean.setTitle(msg.optString("title"));
                msgItemBean.setContent(msg.optString("content"));
                msgItemBean.setIcon(msg.optString("icon"));
                msgItemBean.setUrl(msg.optString("url"));
                msgItemBean.setSource(msg.optString("source"));
                msgItemBean.setIsRead(msg.optInt("is_read"));
                msgItemBean.setPublishTime(msg.optString("publish_time"));
                msgItemBean.type = msg.optString("type");

                // ext is optional, and when it is absent desc and bannerUrl are left unset.
                JSONObject ext = msg.optJSONObject("ext");
                if(ext != null){
                    msgItemBean.setDesc(ext.optString("desc"));
                    msgItemBean.setBannerUrl(ext.optString("banner_url"));
                }
                msgItems.add(msgItemBean);
            }
            msgListWrapper.setMsgList(msgItems);
            // 分页数据
            JSONObject pageObj = jsonObject.optJSONObject("page");
            PageInfo msgPageData = new PageInfo();
            // has_next is read as an int, and a missing value gives 0.
            msgPageData.setHasNext(pageObj.optInt("has_next"));
            msgPageData.setEndId(pageObj.optInt("end_id"));
            msgPageData.setPageSize(pageObj.optInt("page_size"));
            msgPageData.setTotalRecord(pageObj.optInt("total_record"));
            msgListWrapper.setMsgPageData(msgPageData);

            dataWrapper.value = msgListWrapper;
        } else {
            dataWrapper.message = json_.optString("msg");
            // The thrown message includes the code, so code 3 with msg "bad" becomes "code:3
            // msg:bad". parseResult passes msg unchanged instead.
            throw new JSONCodeException(dataWrapper.code, "code:" + dataWrapper.code + " msg:" + dataWrapper.message);
        }

        return dataWrapper;
    }

}
