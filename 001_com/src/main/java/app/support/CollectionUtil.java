package app.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 集合的基本操作
 * symmetricDifference - 集合的交集的补集 满足(A∪B)-(A∩B)或者(AUB)∩非(A∩B)
 * newHashSet - 创建包含给定元素的HashSet
 */
public class CollectionUtil {
	public CollectionUtil() {
		throw new AssertionError();
	}

	/**
	 * 集合的亦或运算：即项只属于A或只属于B的值返回 A ^ B 就是合集（A∪B）- 交集（A∩B） 不考虑重复数据
	 */
	public static <T> List<T> symmetricDifference(List<T> a, List<T> b) {
		if (a == null || a.size() == 0) // 优化处理
			return b;
		if (b == null || b.size() == 0) // 优化处理
			return a;
		List<T> result = new ArrayList<T>();// 结果集合
		if (a.size() < b.size()) { // 交换a b 满足a集合元素多于b
			List<T> temp = a;
			a = b;
			b = temp;
		}
		// 实际处理操作
		Map<T, Integer> map = new HashMap<T, Integer>(a.size());// 集合a元素多于b 所以先添加

		for (T element : a) { // value默认1可以标识这个元素只在a中有
			map.put(element, 1);
		}

		for (T elementb : b) { // 遍历b集合判断在a中是否有重复的 value标识为2 表示在a和b中都存在 不写入结果集
			Integer rt = map.get(elementb);
			if (rt == null) { // 元素只在b中有
				result.add(elementb);
			} else {
				map.put(elementb, 2);
			}
		}

		for (Map.Entry<T, Integer> returnElement : map.entrySet()) { // 把只在a集合中的元素写入结果集 只在b集合中的元素已经写入
			Integer value = returnElement.getValue();
			if (value == 1) {
				result.add(returnElement.getKey());
			}
		}

		return result;
	}

	/**
	 * 创建一个HashSet的对象,它所容纳的集合元素,可以用直接的方法添加
	 */
	public static <E> HashSet<E> newHashSet(E... elements) {
		HashSet<E> set = new HashSet<E>(elements.length);
		Collections.addAll(set, elements);
		return set;
	}

}
