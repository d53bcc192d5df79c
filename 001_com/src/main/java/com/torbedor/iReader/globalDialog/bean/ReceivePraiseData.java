/*
 * Praise notification payload: the receiving user and its text content, parsed by fastjson.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReceivePraiseData {

    @JSONField(name = "receiveUsr")
    public String receiveUsr;

    @JSONField(name = "content")
    public String content;
}
