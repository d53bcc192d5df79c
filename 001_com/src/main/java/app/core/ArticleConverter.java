/*
 * Flattens a list of MessageItem objects into a list of string-keyed maps, one ArrayMap per
 * message, kept in the same order, copying the message's fields under fixed keys.
 */
package app.core;

import app.message.MessageItem;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleConverter {
    public static List<Map<String, Object>> convert(List<MessageItem> msgList) {
        List<Map<String, Object>> list = new ArrayList<>();
        // A null input gives an empty, non-null list rather than null.
        if (msgList == null) {
            return list;
        }
        for (int i = 0; i < msgList.size(); i++) {
            Map<String, Object> map = new ArrayMap<>();
            MessageItem msg = msgList.get(i);
            map.put("id", msg.getId());
            map.put("title", msg.getTitle());
            map.put("content", msg.getContent());
            // contentFormat is added only when StringUtil.isEmpty reports false, so readers must
            // allow for the key being absent; the message description is stored under ext.
            if (!StringUtil.isEmpty(msg.getContent())) {
                map.put("contentFormat", ZyEditorHelper.fromHtmlOnlyHandleEmot(msg.getContent()));
            }
            map.put("icon", msg.getIcon());
            map.put("url", msg.getUrl());
            map.put("source", msg.getSource());
            map.put("is_read", msg.getIsRead());
            map.put("publish_time", msg.getPublishTime());
            map.put("ext", msg.getDesc());
            map.put("banner_url", msg.getBannerUrl());
            map.put("type", msg.type);
            list.add(map);
        }
        return list;
    }
}
