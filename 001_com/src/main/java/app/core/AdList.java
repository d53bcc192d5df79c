/*
 * Parses a JSON response into a list of ad items and picks ads from it. fromJson relies on
 * parseList, which yields the "list" array only when "code" is 0. getResNotReadyAds returns the
 * items whose resources still need loading, and randomAd draws one active item by weight.
 */
package app.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdList {
	private List<AdItem> ads;

	private final static String listKey = "list";
	private final static String codeKey = "code";
	private final static String bodyKey = "body";

	private AdList() {
		ads = new ArrayList<AdItem>();
	}

	// 解析Json字符串,获取列表对象JSONArray
	private static JSONArray parseList(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(jsonStr);
			// getInt throws if "code" is missing; the catch below then yields null.
			int viraCode = object.getInt(codeKey);
			if (viraCode == 0) {
				JSONObject body = object.getJSONObject(bodyKey);
				return body.getJSONArray(listKey);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	// 把Json字符串解析为AdList
	public static AdList fromJson(String jsonStr) {
		try {
			JSONArray array = parseList(jsonStr);
			// A failed parse or an empty array gives null, not an empty AdList.
			if (array == null || array.length() <= 0) {
				return null;
			}
			AdList obj = new AdList();
			for (int i = 0; i < array.length(); i++) {
				// Entries that are not objects, or that AdItem.parse rejects, are dropped.
				AdItem item = AdItem.parse(array.optJSONObject(i));
				if (item != null) {
					obj.ads.add(item);
				}
			}
			return obj;
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * @return 资源未就绪的广告列表
	 */
	public List<AdItem> getResNotReadyAds() {
		List<AdItem> list = new ArrayList<AdItem>();
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				AdItem item = ads.get(i);
				if (item != null && item.needsLoad()) {
					list.add(item);
				}
			}
		}
		return list;
	}

	// 按权重从可用广告中随机选取一个;权重总和为0时等概率选取
	public AdItem randomAd(String type) {
		if (ads == null) {
			return null;
		}
		int size = ads.size();
		List<AdItem> items = new ArrayList<AdItem>();
		int sumWeight = 0;
		for (int i = 0; i < size; i++) {
			AdItem item = ads.get(i);
			if (item != null && item.isActive()) {
				items.add(item);
				sumWeight += item.weight;
			}
		}
		if (items.isEmpty()) {
			return null;
		}

		size = items.size();
		Random r = new Random();
		if (sumWeight == 0) {
			return items.get(r.nextInt(size));
		}
		// With weights 3, 0, 2 the sum is 5; rand 4 becomes 1, then 1, then -1, so the third item
		// wins. A zero-weight item is never chosen here.
		int rand = r.nextInt(sumWeight);
		for (int i = 0; i < size; i++) {
			rand -= items.get(i).weight;
			if (rand < 0) {
				return items.get(i);
			}
		}
		return null;
	}
}
