/*
 * Generic response envelope for fastjson, which maps fields to the code, msg and body keys and
 * never serializes the trace buffer.
 */
package app.core;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ApiResult<T extends Serializable> implements Serializable {

    @JSONField(name = "code")
    public int code;

    @JSONField(name = "msg")
    public String message;

    @JSONField(name = "body")
    public T body;

    @JSONField(serialize = false)
    public StringBuilder trace;

}
