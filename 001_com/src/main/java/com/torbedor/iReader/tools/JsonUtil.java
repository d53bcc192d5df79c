package com.torbedor.iReader.tools;

import com.torbedor.iReader.exception.JSONCodeException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/**
	 * 解析code body  msg格式的字符串，将body转对象
	 *
	 * @param json
	 * @param cls
	 * @param <T>
	 * @return
	 * @throws JSONCodeException
	 */
	public static final <T> T parseObject(String json, Class<T> cls) throws JSONCodeException , JSONException, com.alibaba.fastjson.JSONException {

		json = extractBody(json);
		return  com.alibaba.fastjson.JSON.parseObject(json, cls);
	}

	public static String toJsonString(Object o) {
		return com.alibaba.fastjson.JSON.toJSONString(o);
	}

	/**
	 * 解析code body msg格式的字符串，将body转数组对象
	 * @param json
	 * @param clazz
	 * @param <T>
	 * @return
	 * @throws JSONCodeException
	 */
	public static final <T> List<T> parseArray(String json, Class<T> clazz) throws JSONCodeException, JSONException, com.alibaba.fastjson.JSONException {
		json = extractArrayBody(json);
		return com.alibaba.fastjson.JSON.parseArray(json, clazz);
	}

	/**
	 * 返回http json格式中的body对象
	 * 格式 {
	 * "code": 0,
	 * "body": xx,
	 * "msg": ""
	 * }
	 */
	public static String extractBody(String json) throws JSONException, JSONCodeException {

		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has("code") && jsonObject.has("body") && jsonObject.has("msg")) {

			int code = jsonObject.getInt("code");

			if (code != 0) {
				final String msgValue = jsonObject.getString("msg");
				throw new JSONCodeException(code, msgValue);
			} else {
				return jsonObject.getJSONObject("body").toString();
			}
		} else {
			return json;
		}
	}

	/** The body object of a {"code","body","msg"} reply, as extractBody. */
	public static String decode(String json) throws JSONException, JSONCodeException {
		return extractBody(json);
	}

	/**
	 * 返回http json格式中的body数组对象
	 * 格式 {
	 * "code": 0,
	 * "body": xx,
	 * "msg": ""
	 * }
	 */
	public static String extractArrayBody(String json) throws JSONException, JSONCodeException {

		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has("code") && jsonObject.has("body") && jsonObject.has("msg")) {

			int code = jsonObject.getInt("code");

			if (code != 0) {
				final String msgValue = jsonObject.getString("msg");
				throw new JSONCodeException(code, msgValue);
			} else {
				return jsonObject.getJSONArray("body").toString();
			}
		} else {
			return json;
		}
	}

}
