package com.torbedor.iReader.thirdplatform.push;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.StringUtil;

/**
 * 弹窗实体类
 */
public class PushPopupInfo implements Serializable {

    /**
     * 弹窗类型常量
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_DEFAULT = 4;
    public static final int TYPE_SPECIAL = 5;

    /**
     * 按钮类型常量
     */
    public static final int BUTTON_NONE = 0;
    public static final int BUTTON_LINK = 1;
    public static final int BUTTON_TEXT = 2;
    public static final int BUTTON_BOTH = 3;
    public static final int BUTTON_CLOSE = 4;

    public String type = String.valueOf(TYPE_DEFAULT);

    public class PopupItem implements Serializable {
        public int index;
        public int type;
        public String skipUrl;
        public String backgroundColor;
        public String contentColor;
        public String titleColor;
        public String imageUrl;
        public String leftButtonText;
        public String leftButtonLink;
        public String rightButtonText;
        public String rightButtonLink;
    }

    public String titleColor;
    public String contentColor;
    public String backgroundColor;

    public List<PopupItem> items;

    /**
     * 从type和JSONObject中解析弹窗信息
     */
    public void parseFromJson(String itemType, JSONObject popupJson) {
        this.type = itemType;
        if (TextUtils.isEmpty(this.type)) {
            this.type = String.valueOf(TYPE_DEFAULT);
        }
        if (popupJson == null) {
            return;
        }
        this.titleColor = popupJson.optString("tfc", "");
        this.contentColor = popupJson.optString("cfc", "");
        this.backgroundColor = popupJson.optString("bc", "");
        // 解析info字段里的数据
        JSONArray infoArray = popupJson.optJSONArray("info");
        if (infoArray == null || infoArray.length() <= 0) {
            return;
        }
        this.items = new ArrayList<>();
        int infoLength = infoArray.length();
        for (int infoIndex = 0; infoIndex < infoLength; infoIndex++) {
            try {
                JSONObject infoJson = infoArray.getJSONObject(infoIndex);
                PopupItem infoItem = new PopupItem();
                infoItem.index = infoJson.getInt("index");
                infoItem.type = infoJson.getInt("type");
                infoItem.skipUrl = infoJson.optString("skipUrl");
                
                infoItem.backgroundColor = infoJson.optString("bc");
                infoItem.contentColor = infoJson.optString("cfc");
                infoItem.titleColor = infoJson.optString("tfc");
                infoItem.imageUrl = infoJson.optString("img");
                infoItem.leftButtonText = infoJson.optString("leftButtonText");
                infoItem.leftButtonLink = infoJson.optString("leftButtonLink");
                infoItem.rightButtonText = infoJson.optString("rightButtonText");
                infoItem.rightButtonLink = infoJson.optString("rightButtonLink");
                
                this.items.add(infoItem);
            } catch (JSONException e) {
                // 忽略解析错误
                continue;
            }
        }
    }

    /**
     * 获取背景颜色
     */
    public int getBackgroundColor() {
        return StringUtil.isEmpty(backgroundColor) ? 0 : Color.parseColor(backgroundColor);
    }

    /**
     * 获取内容颜色
     */
    public int getContentColor() {
        return StringUtil.isEmpty(contentColor) ? 0 : Color.parseColor(contentColor);
    }

    /**
     * 获取标题颜色
     */
    public int getTitleColor() {
        return StringUtil.isEmpty(titleColor) ? 0 : Color.parseColor(titleColor);
    }

    /**
     * 检查是否配置了全部颜色
     */
    public boolean hasAllColors() {
        return !StringUtil.isEmpty(titleColor) && !StringUtil.isEmpty(contentColor) && !StringUtil.isEmpty(backgroundColor);
    }
    
    /**
     * 是否为特殊弹窗
     */
    public boolean isSpecialType() {
        return !StringUtil.isEmpty(type) && type.equals(String.valueOf(TYPE_SPECIAL));
    }

}
